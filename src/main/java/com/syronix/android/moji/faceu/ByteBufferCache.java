/*
 * Pools ByteBuffers so callers can reuse them instead of allocating each time. acquireBuffer hands
 * out the first UNUSED slot, growing its buffer when it is too small, or else appends a new slot
 * while the count permits. releaseBuffer marks the slot that owns a given buffer UNUSED again.
 * acquireBuffer, releaseBuffer and resetSlots lock on the cache, and after destroy the list is
 * null so acquireBuffer returns null.
 */
package com.syronix.android.moji.faceu;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class ByteBufferCache {

	/**
	 * Kept in creation order; each slot's index is its 1-based position in this list.
	 */
	private List<Slot> slots;
	/**
	 * Maximum slot count, Integer.MAX_VALUE unless the constructor gets a positive second
	 * argument.
	 */
	private int capacity;
	/**
	 * Read by Slot at allocation time, so a change only affects buffers allocated afterwards.
	 */
	private AllocMode mode;

	public enum AllocMode{
		NORMAL,
		DIRECT
	}
	
	/**
	 * USEING means handed out and UNUSED means free for reuse; IVALID only lasts from release to
	 * reallocate inside acquireBuffer.
	 */
	private enum SlotState{
		IVALID,
		USEING,
		UNUSED,
	}
	
	private class Slot{
		
	    public ByteBuffer buffer;
	    public int size;
	    public SlotState state;
	    public int index;
	    
	    /**
	     * A new slot starts as USEING because it is created for the caller that asked for it.
	     */
	    public Slot(int size){
	    	this.buffer = null;
	    	this.size = 0;
	    	this.state = SlotState.IVALID;
	    	this.index = 0;
	    	if(AllocMode.NORMAL == mode){
	    		buffer = ByteBuffer.allocate(size);
	    	}else{
	    		buffer = ByteBuffer.allocateDirect(size);
	    	}
	    	buffer.order(ByteOrder.nativeOrder());
	    	buffer.position(0);
	    	this.size = size;
	    	state = SlotState.USEING;	    
	    }
	    
	    /**
	     * Builds a new buffer of exactly size bytes in the current mode; the old buffer is
	     * dropped, so releaseBuffer no longer matches it.
	     */
	    public int reallocate(int size){
	    	if(AllocMode.NORMAL == mode){
	    		buffer = ByteBuffer.allocate(size);
	    	}else{
	    		buffer = ByteBuffer.allocateDirect(size);
	    	}
	    	buffer.order(ByteOrder.nativeOrder());
	    	buffer.position(0);
	    	this.size = size;
	    	state = SlotState.USEING;	
	    	return this.size;
	    }
	    
	    public void release(){
	    	buffer = null;
		    this.size = 0;
		    this.state = SlotState.IVALID;
	    }
	    
	    public int getSize(){

	    	return this.size;
	    }
	}

	    /**
	     * The first argument picks heap or direct allocation; a zero or negative second argument
	     * leaves the slot count unlimited.
	     */
	    public ByteBufferCache(AllocMode allocArrayCount, int allocBufferLength){
	    	this.mode = AllocMode.NORMAL;
	    	this.capacity = Integer.MAX_VALUE;
	    	setMode(allocArrayCount);
	        
	        if(allocBufferLength > 0){
	        	this.capacity = allocBufferLength;
	        }
	        
	        this.slots = new ArrayList<ByteBufferCache.Slot>();
	    	
	    }
	    
	    public void setMode(AllocMode allocArrayCount){
	    	mode = allocArrayCount;
	    }
	    
	    public ByteBuffer acquireBuffer(int needBufferLength)
	    {
	       
	        synchronized (this) {
	        	
	            if (slots == null) {
	                return null;
	            }

	            Slot slot = null;

	            for (int i = 0; i < slots.size(); ++i) {
	            	
	                 Slot tslot = slots.get(i);

		             if(tslot == null){
		                	continue;
		                }
	                
		             // The first free slot wins even if a later one fits better; a reused buffer
		             // keeps whatever position and contents it had.
		             if (SlotState.UNUSED == tslot.state) {
	                    slot = tslot;
	                    
	                   //add the length check
		                    if (slot.getSize() < needBufferLength) {		                    
		                    	 // Growing replaces the buffer outright: a 1024-byte slot asked
		                    	 // for 4096 gets a fresh 4096-byte buffer with nothing copied
		                    	 // over.
		                    	 slot.release();
		                    	slot.reallocate(needBufferLength);                
		                        Log.i("MTByteBufferCache", "alloc: reallc length:" + needBufferLength);
		                    }
	           
	                    slot.state = SlotState.USEING;
	                    
                        Log.i("MTByteBufferCache", "alloc: USE : size:" + slots.size() + " index," +  slot.index);
                        break;
                    }
	                
                }

                // Appends only when no free slot was found and the list holds no more than
                // capacity slots; otherwise the caller gets null.
                if (slot == null && slots.size() <= capacity) {
                    slot = new Slot(needBufferLength);
                    slots.add(slot);
                    slot.index =  slots.size();
                    Log.i("MTByteBufferCache", "alloc new: index=size:" +  slot.index);
                }
                
                if (slot != null) {
                    return slot.buffer;
                }

            return null;
        }
    }
    
    /**
     * Matches by reference, so a buffer with equal contents or one replaced by reallocate is
     * ignored; the result is always 0.
     */
    public int releaseBuffer(ByteBuffer byteBuffer)
    {
        synchronized (this) {
           
                for (int i = 0; i < slots.size(); ++i) {
                    Slot slot = slots.get(i);

                    if (byteBuffer == slot.buffer) {
                        slot.state = SlotState.UNUSED;
                        break;
                    }
                }

            return 0;

        }
    }

    /**
     * Frees every slot at once, so buffers still held by callers can be handed out again.
     */
    public void resetSlots(){
    	synchronized(this){
    		for(int i = 0; i < slots.size(); i++){
	    		Slot slot = slots.get(i);
	    		slot.state = SlotState.UNUSED;
	    	}
    	}
    }
    
    /**
     * Drops every buffer reference and the list itself, which makes later acquireBuffer calls
     * return null.
     */
    public void destroy()
    {
        for (int i = 0; i < slots.size(); i++) {
            slots.get(i).buffer = null;
        }

        slots.clear();
        slots = null;
    }



}
