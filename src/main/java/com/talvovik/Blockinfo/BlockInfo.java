/*
 * Holds one block's seek position, block length and metadata length as plain mutable fields with
 * getters and setters. All values start at zero.
 */
package com.talvovik.Blockinfo;

public class BlockInfo 
{
	double m_seekPos;
	int m_blockLength;
	int m_metaDataLen;
	public BlockInfo()
	{
		m_seekPos = 0.0;
		m_blockLength =0;
		m_metaDataLen = 0;
	}
	public void SetSeekPos(double a_seekPos)
	{
		m_seekPos = a_seekPos;
	}
	public void SetBlockLength(int a_blockLength)
	{
		m_blockLength = a_blockLength;
	}
	public void SetMetaDataLength(int a_metaDataLen)
	{
		m_metaDataLen = a_metaDataLen;
	}
	public double GetSeekPos()
	{
		return m_seekPos;
	}
	public int GetBlockLength()
	{
		return m_blockLength;
	}
	public int GetMetaDataLength()
	{
		return m_metaDataLen;
	}
}
