package smile.util;

/**
 * Thrown when a service answers with a redirection (status 303) to a location, such as a web page
 * where the user grants access.
 */
public class RedirectionException extends Exception {

    private String location;

    public RedirectionException(String location) {
        super("Redirected to " + location);
        this.location = location;
    }

    public String getLocation() {
        return location;
    }
}
