package unnamed;

/** An object that an ObjectPool hands out again once it can be recycled. */
public interface Poolable {

	/**
	 * True once the holder has released the object, so the pool may hand it out again.
	 */
	public boolean canRecycle();

	public void reset();
}
