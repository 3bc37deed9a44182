/** A pack value that ties a list of indices to an element. */
public final class Binding {
    /**
     * The indices that this binding ties to element, held as given.
     */
    public short[] indices;
    public Element element;
}
