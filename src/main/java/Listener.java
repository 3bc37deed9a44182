/** Receives the events that a component and its containers leave unhandled. */
public interface Listener {
    /**
     * True when the event is used; false lets it go on up the containers.
     */
    boolean handleEvent(Component source, int event, int key);
}
