package unnamed;

/**
 * A range of a data array that Application._allocBlock hands out, either from a shared BufferHeap
 * or as an array of its own. The type is the element type code of BufferHeap.newArray.
 */
public interface MemoryBlock {

	public int getType();

	public Object getData();

	public void setData(Object data);

	/**
	 * Index of the block's first element within getData().
	 */
	public int getOffset();

	public void setOffset(int offset);

	public int getSize();

	public void setSize(int size);
}
