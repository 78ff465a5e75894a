/*
 * Carries a function code plus a byte buffer and its length; setData stores both as given, so the
 * length can differ from the array's size.
 */
package com.raltanor.control.bean.eventbus;

/**
 * 用于Socket之间的事件
 */
public class UDPSocketDataEvent
{
	/** 定义功能. */
	public final static int FUNC_CMD_SOCKET = 2;
	/**
	 * Starts at 0, which is not FUNC_CMD_SOCKET (2), so an event whose function was never set does
	 * not match that code.
	 */
	private int mFunc = 0;
	/** 数据. */
	private byte[] mData = null;
	public byte[] getData()
	{
		return mData;
	}
	
	/** 数据长度. */
	private int mDataLen = 0;
	public int getDataLen()
	{
		return mDataLen;
	}

	public void setFunction(int func)
	{
		mFunc = func;
	}
	
	public int getFunction()
	{
		return mFunc;
	}
	
	public void setData(byte[] data, int data_len)
	{
		mData = data;
		mDataLen = data_len;
	}
}
