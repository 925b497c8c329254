package Main;

/**
 * node of the bubble list kept by the bubble shooter
 */
final class Node{
	/**
	 * node key
	 */
	int key;
	/**
	 * start index of the node
	 */
	int startIndex;
	int count;
	int size;
	/**
	 * node priority
	 */
	int priority;
	/**
	 * link to the next node
	 */
	Node next;
	/**
	 * link to the previous node
	 */
	Node prev;
	boolean linked;
	/**
	 * link to the Bubble shooter class
	 */
	final BubbleShooter owner;

	//constructor
	Node(BubbleShooter gc, int key, int startIndex, int count, int size,
			 int priority)
	{
		this.owner = gc;
		this.linked = false;
		this.key = key;
		this.startIndex = startIndex;
		this.count = count;
		this.size = size;
		this.priority = priority;

		//append to the owner's node list
		if (owner.bubbleCount == 0)
		{
			owner.bubbleCount = 1;
			owner.bubbleHead = this;
			owner.bubbleTail = this;
		} else
		{
			++owner.bubbleCount;
			owner.bubbleTail.next = this;
			this.prev = owner.bubbleTail;
			owner.bubbleTail = this;
		}
	}
}
