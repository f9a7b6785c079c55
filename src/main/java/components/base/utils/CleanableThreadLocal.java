/*
 * Keeps one value per thread id in a HashMap, with every access synchronized on the instance, and
 * acts as a per-thread store that can drop entries for threads that are no longer alive. Each set
 * and remove ends with a sweep that checks the map's keys against the ids of all live threads and
 * removes those not found, except key 1. The same sweep can also run on a Timer, because the class
 * is itself a TimerTask that startCleanTimer schedules. Each removal from a sweep, clear or remove
 * can be reported to an optional RemoveListener with the value, a message, the thread id and the
 * entries left.
 */
package components.base.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CleanableThreadLocal<T> extends TimerTask{
	
	/**
	 * Sweep period in minutes, read only when startCleanTimer runs, so changing it after the timer
	 * starts has no effect.
	 */
	private int cleanInterval=1;

	
	
	
	public CleanableThreadLocal(final RemoveListener<T> listener ){
		
		super();
		this.listener = listener;
					
	}
	
	public CleanableThreadLocal(){
		
		super();
	}
	
	/**
	 * Stops the sweep timer if startCleanTimer created one; any exception from cancel or purge is
	 * ignored.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		
		if (this.cleanTimer!= null)
			try{
			this.cleanTimer.cancel();
			this.cleanTimer.purge();
			this.cleanTimer = null;
			
			}catch(Exception e){
			}
						
	}

	
	/**
	 * Keyed by Thread.getId; an entry stays until remove, clear or a sweep drops it.
	 */
	protected Map<Long,T> threadMap = new HashMap<Long,T>();
		
		
	public synchronized void set(T tl){
	
		this.threadMap.put( Thread.currentThread().getId(), tl );	
		
		this.cleanUp();
				
	}
	
	
	/**
	 * If threadID is not a live thread and not 1, the sweep that follows removes the value
	 * straight away and reports it to the listener.
	 */
	public synchronized void set(T tl, long threadID){
		
		this.threadMap.put( threadID, tl );
		
		this.cleanUp();
		

	}
	
	
	public synchronized T get(){
		
		return this.threadMap.get( Thread.currentThread().getId() );

	}
	
	public synchronized T get(long id ){
		
		return this.threadMap.get( id );
	}
	

	/**
	 * The listener is told only when a non-null value was stored; remaining is the size after this
	 * entry is gone.
	 */
	public synchronized void remove(){
		
		T tt = threadMap.get( Thread.currentThread().getId() );
		
		this.threadMap.put( Thread.currentThread().getId(),  null);  // made it null for safe side
		
		this.threadMap.remove(  Thread.currentThread().getId() );
		
		if(  listener != null  && tt !=null  )
			listener.threadVarRemoved(tt , Thread.currentThread().getName(),Thread.currentThread().getId(),threadMap.size() );
										
		this.cleanUp();
	}
	
	
	/**
	 * Returns a copy, so later changes to the map do not show in the list.
	 */
	public synchronized List<T> getValues(){
		
		return new ArrayList<T>(threadMap.values());			
	}
	
	
	/**
	 * Unlike remove, this reports every key, even one holding null, uses the message "clear", and
	 * runs no sweep; with three entries the listener sees remaining 2, 1, then 0.
	 */
	public synchronized void clear(){
		
		// Keys are copied first so removing entries inside the loop cannot hit a
		// ConcurrentModificationException.
		Long[] allThreadKeys = threadMap.keySet().toArray( new Long[ threadMap.keySet().size() ]);
		    	    	    
	    for(long currentThread: allThreadKeys){    	    	    
	    	    	    	    
	    	T tt = threadMap.get( currentThread );	    	
	    	this.threadMap.put( currentThread, null);  
			this.threadMap.remove(currentThread);
									
			if(this.listener != null)
				listener.threadVarRemoved(tt , "clear" ,currentThread,threadMap.size());
	    	
	    }
	    
	}
	
		
	
	public interface RemoveListener<T>{
		
		void threadVarRemoved(T object , String msg , long threadId , int remaining );
		
	}
	
	private CleanableThreadLocal.RemoveListener<T> listener;
	
	public synchronized void setListener( RemoveListener<T> listener){
		
		this.listener = listener;
		
	}
	
	/**
	 * Collects live thread ids from Thread.getAllStackTraces and removes every other key except 1.
	 */
	public synchronized void cleanUp(){
		
		HashSet<Long> allAliveThreads = new HashSet<Long>();
		 
		// The array is sized from one call and filled from another; if threads ended in between,
		// toArray pads the spare slots with null, which the check below skips.
		Thread[] allThreads = Thread.getAllStackTraces().keySet().toArray( new Thread[Thread.getAllStackTraces().keySet().size() ]);
		
		// find all alive threads
	    	    
	    for(Thread thread : allThreads){    	    	    	    	    
	    	if ( thread != null  ) 
	    		allAliveThreads.add( thread.getId());    	    	
	    }
	    
	    // remove the threadMap from the map which are NOT active 
	    ArrayList<Long> allThreadKeys = new ArrayList<Long>( threadMap.keySet() );
	    
	    for(long currentThread: allThreadKeys ){
	    	// Example: keys {1, 5, 9} with only thread 9 alive removes 5 and reports remaining 2;
	    	// key 1 stays.
	    	if ( currentThread  != 1 && !allAliveThreads.contains(  currentThread ) ){
	    		
		    	T tt = this.threadMap.get( currentThread  );
				this.threadMap.put( currentThread,  null);  // made it null for safe side
				this.threadMap.remove( currentThread );
										
				if(this.listener != null)
					listener.threadVarRemoved(tt , "cleanUp" , currentThread,threadMap.size());
					    		
	    	}
	    }
	}    
	    
	/**
	 * The caller's set decides liveness, so a value whose thread id is missing from it is removed.
	 */
	public synchronized void cleanUp( HashSet<Long> allAliveThreads ){
					    	    
	    // remove the threadMap from the map which are NOT active 
	    ArrayList<Long> allThreadKeys = new ArrayList<Long>( threadMap.keySet() );
	    
	    for(long currentThread: allThreadKeys ){
	    	if ( currentThread  != 1 && !allAliveThreads.contains(  currentThread ) ){
	    		
		    	T tt = this.threadMap.get( currentThread  );
				this.threadMap.put( currentThread,  null);  // made it null for safe side
				this.threadMap.remove( currentThread );
										
				if(this.listener != null)
					listener.threadVarRemoved(tt , "cleanUp" , currentThread,threadMap.size());
					    		
	    	}
	    }
	    
	   
	}    
	
	public synchronized int remaining(){
		
		return threadMap.size();
	}
	
	private Timer cleanTimer ;
	
	/**
	 * The interval becomes milliseconds in int arithmetic: 5 minutes gives 300000, and above 35791
	 * minutes the product overflows to a negative delay, which the Timer rejects.
	 */
	public synchronized void startCleanTimer(){
		
		 // A daemon timer, so the sweeps do not keep the JVM running.
		 this.cleanTimer = new Timer(true);
		 
		 // The first sweep runs after cleanInterval minutes, then every cleanInterval minutes. A task
		 // can be scheduled only once, so a second call throws IllegalStateException.
		 this.cleanTimer.scheduleAtFixedRate( this, 1000*60*cleanInterval,1000*60*cleanInterval);
	}
	
	
	/**
	 * Runs on the timer thread; cleanUp takes the same lock as the other methods.
	 */
	@Override
	public void run() {
		    	this.cleanUp();
				
	}

	public synchronized int getCleanInterval() {
		return cleanInterval;
	}

	/**
	 * Only a later startCleanTimer call uses the new value.
	 */
	public synchronized void setCleanInterval(int cleanInterval) {
		this.cleanInterval = cleanInterval;
	}
	
}
