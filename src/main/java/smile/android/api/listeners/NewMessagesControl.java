package smile.android.api.listeners;

import android.content.Intent;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.Hashtable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.SessionInfo;

/**
 * Sums unread counts across all sessions into one CHECK_NEW_MESSAGES broadcast. It is a lazily
 * created singleton.
 */
public class NewMessagesControl {

    public static String GROUP_NEW_MESSAGES = "groupNewMessages";
    public static String SESSION_NEW_MESSAGES = "sesNewMessages";
    public static String EXTERNAL_NEW_MESSAGES = "externalNewMessages";
    public static String QUEUE_NEW_MESSAGES = "queueNewMessages";

    private static NewMessagesControl singleton;
    private static final Hashtable<SessionInfo, Integer> sesNewMessages = new Hashtable();
    private static final Hashtable<SessionInfo, Integer> groupNewMessages = new Hashtable();
    private static final Hashtable<SessionInfo, Integer> externalNewMessages = new Hashtable();
    private static final Hashtable<SessionInfo, Integer> queueNewMessages = new Hashtable();
    private PublishSubject<Boolean> notificationObserver;

    private NewMessagesControl(){

    }

    public static synchronized NewMessagesControl getInstance() {
        if(singleton == null)
            singleton = new NewMessagesControl();
        return singleton;
    }

    /**
     * Without a connector the call does nothing. The subject is created on the first call that has
     * one.
     */
    public void checkNewMessages(){
        if(ClientSingleton.getClassSingleton().getClientConnector() == null)
            return;
        if(notificationObserver == null)
            initNotificationObserver();
        notificationObserver.onNext(true);
    }

    private void initNotificationObserver() {
        notificationObserver = PublishSubject.create();
        // Debounce merges bursts into one recount. Example: ten calls 100 ms apart trigger a
        // single recount 500 ms after the last call. RxJava runs that recount on its computation
        // scheduler, not the caller's thread.
        notificationObserver.debounce(500, TimeUnit.MILLISECONDS)
                .switchMap(sessionInfo -> Observable.just(true))
                .subscribe(value -> {
                    ClientSingleton.getClassSingleton().getClientConnector();
                    Stream<SessionInfo> sessionInfoStream = ClientSingleton.getClassSingleton().getSessiontInfosStream().parallel();
                    // Each total re-streams the whole session list. Channels go to the queue
                    // total, non-channel groups to the group total, statuses -3 to -6 to the
                    // status total. Status -1, or status 0/1 with exactly one party, goes to the
                    // normal total.
                    final long queueMessagesCount = ClientSingleton.getClassSingleton().getSessiontInfosStream().parallel()
                            .filter(SessionInfo::isChannel)
                            .mapToLong((data) -> ClientSingleton.getClassSingleton().getNewMessagesCount(data)).sum();

                    final long groupMessagesCount = ClientSingleton.getClassSingleton().getSessiontInfosStream().parallel()
                            .filter((SessionInfo data) -> !data.isChannel() && data.isGroup())
                            .mapToLong((data) -> ClientSingleton.getClassSingleton().getNewMessagesCount(data)).sum();
                    final long statusMessagesCount = ClientSingleton.getClassSingleton().getSessiontInfosStream().parallel()
                            .filter((SessionInfo data) -> data.getStatus() == -3
                                    || data.getStatus() == -4
                                    || data.getStatus() == -5
                                    || data.getStatus() == -6)
                            .mapToLong((data) -> ClientSingleton.getClassSingleton().getNewMessagesCount(data)).sum();

                    final long normalMessagesCount =  ClientSingleton.getClassSingleton().getSessiontInfosStream().parallel()
                            .filter((SessionInfo data) -> data.getStatus() == -1
                                    || (data.getStatus() == 0 || data.getStatus() == 1) && data.getParties().size() == 1)
                            .mapToLong((data) -> ClientSingleton.getClassSingleton().getNewMessagesCount(data)).sum();

                    final long externalMessagesCount = 0;

                    final Intent intent = new Intent(Constants.CHECK_NEW_MESSAGES);
                    intent.putExtra(GROUP_NEW_MESSAGES, groupMessagesCount);
                    // The session total is normal plus status counts. The external total is always
                    // 0.
                    intent.putExtra(SESSION_NEW_MESSAGES, normalMessagesCount + statusMessagesCount);
                    intent.putExtra(EXTERNAL_NEW_MESSAGES, externalMessagesCount);
                    intent.putExtra(QUEUE_NEW_MESSAGES, queueMessagesCount);

                    ClientSingleton.getApplicationContext().sendBroadcast(intent);

                }, Throwable::printStackTrace);
    }

    private static long missedCallsCount(SessionInfo s) {
        return ClientSingleton.getClassSingleton().getMissedCallsCount(s);
    }
}
