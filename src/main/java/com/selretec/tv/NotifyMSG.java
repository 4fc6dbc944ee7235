/*
 * Mutable data holder with only public fields and no methods. Code fills and reads it directly,
 * and its array and string fields stay null until assigned.
 */
package com.selretec.tv;

public class NotifyMSG
{                                 
	public int					idx;
	public byte					isFree;
	public byte 				bLast;
    public byte					segType; 
    public byte					audFormat;
    public byte					vidFormat;
    public byte					capClear;
    public int 					found;
    public byte					capEnd; 
    public byte[]				capData;  
    public int[]				capInfo;
    public int 					remoteKey;
    public int					nProgress;
    public int 					freqKHz;
    public int 					setFreqKHz;
    public String 				desc;
    public int					svcNumber;    
    public int 					capLen;
    
}
