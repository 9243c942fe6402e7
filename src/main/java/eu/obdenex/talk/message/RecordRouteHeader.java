package eu.obdenex.talk.message;

/**
 * This class models an SIP Record-Route header line.
 */
public class RecordRouteHeader extends ParametricHeader {

    public RecordRouteHeader(String route_url) {
        super(
                "Record-Route",
                route_url);
    }

    /** Gets a deep copy of this RecordRouteHeader Object. */
    public RecordRouteHeader copy() {
        RecordRouteHeader p_header = new RecordRouteHeader(value);
        p_header.params = copyParams();
        return p_header;
    }

    /** Gets a Route header with the same value and a copy of the parameters. */
    public RouteHeader copyAsRoute() {
        // Value and parameters carry over; only the header name becomes Route. Parameters are
        // copied, not shared.
        RouteHeader p_header = new RouteHeader(value);
        p_header.params = copyParams();
        return p_header;
    }
}
