/*
 * Hands out one reentrant lock per key, created on first use, while a fair read-write lock lets
 * one caller shut out all per-key locking at once. Each lock(key) also takes a read hold that
 * unlock(key) gives back. As a result acquireWriteLock waits until every key lock taken through
 * lock has been released, and blocks new ones until releaseWriteLock. Both lock kinds are owned by
 * a thread, so lock and unlock must pair up on the same thread.
 */
package oracle.sysman.gcagent.common;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LockManager<K> {
    private ConcurrentMap<K,ReentrantLock> lockMap = new ConcurrentHashMap<K,ReentrantLock>();
    private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock(true);
    
    public void lock(K key){
    	//acquire the read lock
    	readWriteLock.readLock().lock(); 
        
    	ReentrantLock prevLock = lockMap.get(key); // get an instance to the possibly existing lock
        if(prevLock != null){ //the lock exists
            prevLock.lock();
            return;
        }else{ //the lock did not exist
             final ReentrantLock curLock = new ReentrantLock(); 
             curLock.lock();
             /* insert curLock in the map if no lock with the same key exists */
             prevLock = lockMap.putIfAbsent(key,curLock);
             if(prevLock != null){ //the key already exists
                 /* curLock is not needed anymore. we'll use prevLock */
                 curLock.unlock();
                 prevLock.lock();
             }
             // otherwise curLock is the lock instance for the key now and is already locked
         }
    }
    
    public void unlock(K key)
    {
    	readWriteLock.readLock().unlock();
    	ReentrantLock lock = lockMap.get(key); //retrieve the lock instance associated with the key
    	// An unlock for a key that was never locked raises IllegalMonitorStateException, the same
    	// exception ReentrantLock throws for a lock the thread does not hold.
    	if(lock == null) {
    		throw new IllegalMonitorStateException("MetricExtensionManager: There was no lock for this key!" + key.toString());
    	}
    	lock.unlock();
    }
    
    /*Write locks will acquire access to the lock map of locks and write-lock it*/
	public void acquireWriteLock()
	{
		readWriteLock.writeLock().lock();
	}
	
	public void releaseWriteLock()
	{
		readWriteLock.writeLock().unlock();
	}
    
}
