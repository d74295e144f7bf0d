/*
 * Builds the list of sessions for the sessions screen from the client singleton's session stream.
 * Every query first drops sessions with no id, sessions with status 10, 5 or 4, and slot sessions.
 * `collect` then filters by the search text, removes duplicate ids and splits the rest into pinned
 * and other groups. Each group is emitted sorted, with a header item before it. The two search
 * helpers apply the same base filter, match on the session's text and return the results sorted
 * alphabetically by `toString`.
 */
package smile.ringotel.it.fragments.fragment_sessions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.SessionsComparator;
import smile.android.api.util.diffutils.SessionsListHeader;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;

public class SessionsCollector {

    private static final String TAG = "SessionsCollector";

    /**
     * `prefix` must not be null, because `isEmpty` is called on it. An empty prefix or "notify"
     * means no search and gives the full list, while any other value filters the sessions. The
     * returned list mixes `SessionsListHeader` items with the sessions.
     */
    public static List<SessionInfo> collect(String prefix) throws Exception {
        ClientSingleton.toLog(TAG, "collectSessionss collectApi24 start");
        Stream<SessionInfo> stream = ClientSingleton.getClassSingleton().getSessiontInfosStream()
                .filter(sessionInfo -> {
                    if (sessionInfo.getSessionId() == null) {
                        return false;
                    }
                       return !(sessionInfo.getStatus() == 10 ||
                            sessionInfo.getStatus() == 5 ||
                            sessionInfo.getStatus() == 4) && !sessionInfo.isSlot();
                });
        // With no search text, group sessions are always kept and other sessions need a last chat
        // message.
        if (prefix.isEmpty() || "notify".equals(prefix)) {
            stream = stream.filter(sessionInfo -> sessionInfo.isGroup() || (!sessionInfo.isGroup() && sessionInfo.getLastChatMessage() != null));
        } else {
            ClientSingleton.toLog(TAG, "collectSessionss collectApi24 prefix=" + prefix);
            stream = stream.filter(sessionInfo -> {
                MessageInfo messsageInfo = sessionInfo.getLastChatMessage();
                if (messsageInfo == null) {
                    return false;
                }
                // The session's text is matched case-insensitively, but the last message's content
                // is matched case-sensitively. A search for "Hi" finds a session titled "hi
                // there", but not a message that says "hi".
                return sessionInfo.toString().toLowerCase().contains(prefix.toLowerCase()) || messsageInfo.getContent().contains(prefix);
            });
        }

        // a single-party session is kept only if the contact is known or it has a message of type 20
        stream = stream.filter(sessionInfo -> {
            // Sessions with status -1 skip the known-contact check.
            if (sessionInfo.getStatus() == -1) {
                return true;
            }
            // Sessions with several parties, or with no last message, fall through and are kept.
            if (sessionInfo.getParties().size() == 1 && sessionInfo.getLastMessage() != null) {
                ContactInfo contactInfo = sessionInfo.getParties().get(0);
                return false
                        || ClientSingleton.getClassSingleton().isMemberOfList(contactInfo)
                        || sessionInfo.getLastMessage(20) != null;
            }
            return true;
        });

        List<SessionInfo> res = new ArrayList<>();
        // `distinctByKey` keeps the first session seen for each id. The grouping key from
        // `getSessionInfoIntegerFunction` puts pinned sessions under 0 and the rest under 1.
        Map<Integer, List<SessionInfo>> mappedSessions = stream
                .filter(ClientSingleton.getClassSingleton().distinctByKey(SessionInfo::getSessionId))
                .sorted(new SessionsComparator(1))
                .collect(Collectors.groupingBy(getSessionInfoIntegerFunction()));
        // The "other" group gets a header only after the pinned group has emitted one. With 2
        // pinned and 5 other sessions the result is [header0, p1, p2, header1, o1..o5]. With no
        // pinned sessions it is just o1..o5, with no header.
        boolean withSeparator=false;
        for (int i=0; i<2; i++) {
            List<SessionInfo> list = mappedSessions.get(i);
            if (list==null || list.isEmpty()) {
                continue;
            }
            // Every returned session is tagged with the search text, changing the shared
            // `SessionInfo` objects.
            list.forEach(sessionInfo -> sessionInfo.setInputText(prefix));
            list.sort(new SessionsComparator(1));
            if (i==0 || withSeparator) {
                // If a header cannot be created, the error is logged and the group is still added
                // without it.
                try {
                    res.add(new SessionsListHeader(i));
                } catch (Throwable th) {
                    ClientSingleton.toLog(TAG, "Error : " + th.getMessage());
                }
                withSeparator = true;
            }
            res.addAll(list);
        }
        ClientSingleton.toLog(TAG, "collectSessionss collectApi24 done sessionInfos=" + res.size());
        return res;
    }

    /**
     * Matches when the session's text contains the prefix, ignoring case. Otherwise it matches
     * only for a one-party session whose contact `MobileApplication` finds under the prefix.
     */
    private static boolean isFindByPrefix(String prefix, SessionInfo sessionInfo) {
        if (sessionInfo.toString().toLowerCase().contains(prefix.toLowerCase())) {
            return true;
        }
        if (sessionInfo.getParties().size() == 1) {
            ContactInfo contactInfo = sessionInfo.getParties().get(0);
            return MobileApplication.getInstance().isContactInfoInTheList(contactInfo, prefix);
        } else {
            return false;
        }
    }

    /**
     * Server results from `findInChats` come first, followed by local sessions whose ids are not
     * among them. The local sessions must be groups or have a last chat message, and their text
     * must contain the prefix. The final alphabetical sort by `toString` does not keep the
     * server-first order.
     */
    private static List<SessionInfo> searchInSessions(final String prefix, boolean fullText) {
        List<SessionInfo> sessionInfos = new ArrayList<>(ClientSingleton.getClassSingleton().getClientConnector().findInChats(prefix, fullText));
        // Ids of the server results, used below to avoid adding the same session twice.
        List<String> ids = sessionInfos.stream().map(sessionInfo -> sessionInfo.getSessionId()).collect(Collectors.toList());

        sessionInfos.addAll(ClientSingleton.getClassSingleton().getSessiontInfosStream()
                .filter(sessionInfo -> {
                    if (sessionInfo.getSessionId() == null) {
                        return false;
                    }
                    return !(sessionInfo.getStatus() == 10 ||
                            sessionInfo.getStatus() == 5 ||
                            sessionInfo.getStatus() == 4) && !sessionInfo.isSlot() && !ids.contains(sessionInfo.getSessionId());
                })
                .filter(ClientSingleton.getClassSingleton().distinctByKey(SessionInfo::getSessionId))
                .filter(sessionInfo -> sessionInfo.isGroup() ? true : (sessionInfo.getLastChatMessage() == null ? false : true))
                .filter(sessionInfo -> sessionInfo.toString().toLowerCase().contains(prefix.toLowerCase())).collect(Collectors.toList()));
        // Both server and local results are tagged with the search text.
        sessionInfos.forEach(sessionInfo -> sessionInfo.setInputText(prefix));


        ClientSingleton.toLog(TAG, "collectSessionss sessions = " + sessionInfos.size());
        return sessionInfos.stream().sorted(Comparator.comparing(SessionInfo::toString)).collect(Collectors.toList());
    }

    /**
     * Unlike `collect`, this requires a last chat message even for group sessions. It does not tag
     * the results with the search text.
     */
    public static List<SessionInfo> searchLocalSessions(final String prefix) {
        return ClientSingleton.getClassSingleton().getSessiontInfosStream()
                .filter(sessionInfo -> {
                    if (sessionInfo.getSessionId() == null) {
                        return false;
                    }
                    return !(sessionInfo.getStatus() == 10 ||
                            sessionInfo.getStatus() == 5 ||
                            sessionInfo.getStatus() == 4) && !sessionInfo.isSlot();
                })
                .filter(ClientSingleton.getClassSingleton().distinctByKey(SessionInfo::getSessionId))
                .filter(sessionInfo -> sessionInfo.getLastChatMessage() == null ? false : true)
                .filter(sessionInfo -> sessionInfo.toString().toLowerCase().contains(prefix.toLowerCase())).sorted(Comparator.comparing(SessionInfo::toString)).collect(Collectors.toList());
    }

    // pinned sessions map to 0, the rest to 1
    public static Function<SessionInfo, Integer> getSessionInfoIntegerFunction() {
        // A "PinChat" property of `Boolean.TRUE` gives `isPinned` 1, and 1^1 yields 0. An absent
        // or false property gives 1^0, which is 1. A non-Boolean property value throws
        // `ClassCastException`.
        return sessionInfo -> {
            int isPinned = 0;
            Object isPinnedObj = sessionInfo.getProperty("PinChat");
            if (isPinnedObj!=null)
                isPinned = ((Boolean) isPinnedObj)?1:0;
            return 1^isPinned;
        };
    }
}
