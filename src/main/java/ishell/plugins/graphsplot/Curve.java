package ishell.plugins.graphsplot;

import java.util.TreeSet;

/**
 * Curve for a dimension. The values are stored in a {@link TreeSet} which sorts
 * the settings after the given {@link CurveElement#time}s.
 */
public class Curve {
	private int dimension;
	/**
	 * The ordering comes only from CurveElement.compareTo, which compares times. Adding an element
	 * whose time is already present is ignored and the stored value is kept.
	 */
	private TreeSet<CurveElement> elements = new TreeSet<CurveElement>();

	public Curve(int dimension) {
		this.dimension = dimension;
	}

	/**
	 * Convenience method that calls {@link Curve#add(CurveElement)} with a new element.
	 * 
	 * @param time
	 * @param data
	 */
	public void add(Long time, Float data) {
		// A null time throws NullPointerException here, on the compareTo call for any non-first
		// element.
		elements.add(new CurveElement(time, data));
	}

	/**
	 * Add a new element to the list.
	 * 
	 * @param element
	 */
	public void add(CurveElement element) {
		elements.add(element);
	}

	public int getDimension() {
		return dimension;
	}

	/**
	 * Returns the live set, so changes made by the caller change this curve.
	 */
	public TreeSet<CurveElement> getElements() {
		return elements;
	}

	public int getSize() {
		return elements.size();
	}

	public void clear() {
		elements.clear();
	}

	@Override
	public String toString() {
		return dimension + ": " + elements;
	}
}
