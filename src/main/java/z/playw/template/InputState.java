/*
 * Holds a set of input-related values as private fields, reached only through plain getters and
 * setters that store and return values with no checks, side effects or links between fields, so
 * calls may come in any order. Defaults are zero or false, except selection and lastKey, which
 * start at -1. total has a getter but nothing here ever assigns it, so it reads 0.
 */
package z.playw.template;

public final class InputState
{
	private int mode = 0;
	/**
	 * Starts at -1; setSelection stores any int, negative or out of range, unchanged.
	 */
	private int selection = -1;
	private int count = 0;
	private int offset = 0;
	private boolean enabled = false;
	private boolean visible = false;
	private boolean active;
	private boolean ready;
	
	/**
	 * Like selection, starts at -1 rather than 0 and is overwritten only by setLastKey.
	 */
	private int lastKey = -1;
	private int total;
	private int limit;
	
	
	public InputState()
	{
		active = false;
	}
	

	public final int getMode()
	{
		return mode;
	}


	public final void setMode(int n)
	{
		mode = n;
	}


	public final boolean isActive()
	{
		return active;
	}


	public final void setActive(boolean b)
	{
		active = b;
	}


	public final boolean isEnabled()
	{
		return enabled;
	}


	public final void setEnabled(boolean b)
	{
		enabled = b;
	}
	

	public final boolean isVisible()
	{
		return visible;
	}


	public final void setVisible(boolean b)
	{
		visible = b;
	}
	
	
	public final void setReady(boolean v)
	{
		ready = v;
	}


	public final boolean isReady()
	{
		return ready;
	}


	public final int getCount()
	{
		return count;
	}


	public final void setCount(int n)
	{
		count = n;
	}


	public final int getOffset()
	{
		return offset;
	}


	public final void setOffset(int n)
	{
		offset = n;
	}


	public final int getSelection()
	{
		return selection;
	}


	public final void setSelection(int n)
	{
		selection = n;
	}


	public final int getLimit()
	{
		return limit;
	}


	public final void setLimit(int n)
	{
		limit = n;
	}


	public final int getLastKey()
	{
		return lastKey;
	}


	public final void setLastKey(int n)
	{
		lastKey = n;
	}


	public final int getTotal()
	{
		return total;
	}
	
	
}
