package Main;

/**
 * node of the bubble list kept by the bubble shooter
 */
final class Node{
	/**
	 * x of the falling bauble, in thousandths of a pixel
	 */
	int x;
	/**
	 * y of the falling bauble, in thousandths of a pixel
	 */
	int y;
	int speedX;
	int speedY;
	/**
	 * colour of the bauble, its column in the balls image (1-5)
	 */
	int color;
	/**
	 * link to the next node
	 */
	Node next;
	/**
	 * link to the previous node
	 */
	Node prev;
	boolean unlinked;
	/**
	 * link to the Bubble shooter class
	 */
	final BubbleShooter owner;

	//constructor
	Node(BubbleShooter shooter, int x, int y, int speedX, int speedY,
			 int color)
	{
		this.owner = shooter;
		this.unlinked = false;
		this.x = x;
		this.y = y;
		this.speedX = speedX;
		this.speedY = speedY;
		this.color = color;

		//append to the owner's node list
		if (owner.bubbleCount == 0)
		{
			// The first node becomes both head and tail; this relies on bubbleCount being zero
			// exactly when the list is empty.
			owner.bubbleCount = 1;
			owner.bubbleHead = this;
			owner.bubbleTail = this;
		} else
		{
			++owner.bubbleCount;
			// Appended after the tail; the head's prev and the tail's next stay null.
			owner.bubbleTail.next = this;
			this.prev = owner.bubbleTail;
			owner.bubbleTail = this;
		}
	}
}
