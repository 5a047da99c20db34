package ishell.plugins.graphsplot;

/**
 * A value and time in a {@link Curve}. Implements the {@link Comparable} interface so that the
 * {@link Curve} appends the elements in the correct timely order.
 */
public class CurveElement implements Comparable<CurveElement> {
	private Long time;
	private float data; /* the value */

	/**
	 * Convenience method for initializing all values
	 * 
	 * @param time
	 * @param data
	 * @see Curve#add(CurveElement)
	 */
	public CurveElement(Long time, Float data) {
		this.time = time;
		// Unboxing a null Float throws NullPointerException.
		this.data = data;
	}

	public Long getTime() {
		return time;
	}

	public void setTime(Long time) {
		this.time = time;
	}

	public Float getData() {
		return data;
	}

	public void setData(Float data) {
		this.data = data;
	}

	/**
	 * Orders only by time, so elements with equal times compare as equal. A null time on either
	 * side throws NullPointerException.
	 */
	public int compareTo(CurveElement other) {
		return time.compareTo(other.time);
	}

	@Override
	public String toString() {
		return "(" + time + ", " + data + ")";
	}
}
