package eu.obdenex.talk.message;

/**
 * This class models an SIP Route header line.
 */
public class RouteHeader extends ParametricHeader {

    /** Constructs a new Route with a given route header address value. */
    public RouteHeader(String route_url) {
        super(
                "Route",
                route_url);
    }

    /** Gets a deep copy of this RouteHeader Object. */
    public RouteHeader copy() {
        // Parameters are new objects, so edits to the copy leave this header alone.
        RouteHeader p_header = new RouteHeader(value);
        p_header.params = copyParams();
        return p_header;
    }
}
