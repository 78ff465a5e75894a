/*
 * Holds a byte buffer and a separate length, which setData sets together; the length is stored as
 * given rather than taken from the array.
 */
package com.raltanor.control.bean.eventbus;

public class MessageDataEvent
{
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

	public void setData(byte[] data, int data_len)
	{
		mData = data;
		mDataLen = data_len;
	}
}
