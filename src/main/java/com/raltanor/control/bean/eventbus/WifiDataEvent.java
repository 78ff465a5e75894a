/*
 * Pairs a function code, FUNC_UNKNOWN until set, with a byte buffer and its length; setData
 * assigns both together without copying the array or checking the length against it.
 */
package com.raltanor.control.bean.eventbus;

/**
 * 用于配置的订阅事件
 */
public class WifiDataEvent
{
	/** 定义功能. */
	public final static int FUNC_UNKNOWN = 0;
	public final static int FUNC_SET_WIFI_RESPONSE = 1;
	private int mFunc = FUNC_UNKNOWN;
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

	public int getFunction()
	{
		return mFunc;
	}

	public void setFunction(int func)
	{
		mFunc = func;
	}
	
	public void setData(byte[] data, int data_len)
	{
		mData = data;
		mDataLen = data_len;
	}
}
