package com.cynonia.citrius.api;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A polling message processor which allows multiple API instances to share 
 * the same data feed.
 */
// TODO: make thread safe can release API instance and stop thread last
public class SessionManager implements Runnable {	
	/**
	 * Each registered API channel has a key here whose attachment is its QuoteSystemAPI.
	 */
	Selector selector;

	// Message types
	final static int SM_MSG_SHUTDOWN = 0;
	final static int SM_MSG_REGISTER = 1;
	final static int SM_MSG_DEREGISTER = 2;
	final static int SM_MSG_MAX = 3;
	
	// Message processing return codes
	final static int MSGQ_ERR_INVALID_TYPE = -5;
	final static int MSGQ_ERR_NO_MSG = -6;
	
	/**
	 * Queued message.
	 */
	private class Msg {
		protected int type;
		
		public Msg() {
			type = SM_MSG_SHUTDOWN;
		}
		
		public Msg(int msgType) {
			type = msgType;
		}
		
		public int getType() { return type; }
		/**
		 * Responses for message processing.
		 */
		public int process() {
			// A plain Msg always means shutdown, whatever its type.
			processShutdown();
			
			return 1;
		}
	}
	
	/**
	 * API daemon message.
	 */
	private class RegisterMsg extends Msg {
		protected QuoteSystemAPI quoteApi;
		
		public RegisterMsg(int msgType,QuoteSystemAPI q) {
			super(msgType);
			quoteApi = q;
		}
		
		public int process() {
			int result;
			
			if( type == SM_MSG_REGISTER ) {
				result = processApiRegistration(quoteApi);
			} else if( type == SM_MSG_DEREGISTER ) {
				result = processApiDeRegistration(quoteApi);
			} else {
				result = 0;
			}
			
			return result;
		}
	}
	
	/**
	 * Thread-safe queue for API related messages.
	 */
	private class MsgQ {
		/**
		 * The queue itself is concurrent, but the methods are synchronized so that notify and wait
		 * hold this MsgQ's monitor.
		 */
		private ConcurrentLinkedQueue<Msg>	msgs = new ConcurrentLinkedQueue<Msg>();
		
		public MsgQ() { }
		
		/**
		 * Send API daemon message.
		 */
		public synchronized void sendMsg(Msg msg) {
            msgs.add(msg);

            // Broadcast that new message is available.
            notify();
		}
		
		/**
		 * Get next message in queue.
		 * @param wait if true, wait for the first message when queue is empty
		 * @return next message or null if queue is empty
		 */
		public synchronized Msg getNextMsg(boolean wait) {
			Msg msg;
			
			// An interrupt is swallowed and the queue is checked again, so a waiting caller
			// returns only with a message.
			while( (msg = msgs.poll()) == null ) {
				if( !wait )
					break;
				try {
					wait();
				} catch (InterruptedException e) {
					; // Check the queue again
				}
			}
			
			return msg;
		}
	}
		
	//
	// API message queue state
	//
	private MsgQ msgQ = null;
	
	private int processNextLocalMsg(boolean wait) {
		Msg msg;
		
		// do not wait if called by some other thread
		boolean block = wait && isSessionManagerThread();
		
		if( (msg = msgQ.getNextMsg(block)) == null )
			return MSGQ_ERR_NO_MSG;
		
		if( !isMsgValid(msg) )
			return MSGQ_ERR_INVALID_TYPE;
		
		return msg.process();
	}
	
	boolean isMsgValid(Msg msg) {
		// Only the upper bound is checked; a negative type passes.
		return msg.getType() < SM_MSG_MAX;
	}
	
	//
	// Thread state
	//
	private boolean  stopped = false;
	private int      threadInstanceId = 0;
	private Thread   thread = null;
	
	/**
	 * Time value object.
	 */
    public static class TimeVal {
    	private long milliseconds = 0;
    	
        public long time() {
			return milliseconds;
		}

		public TimeVal(long milli) {
			milliseconds = milli;
        }
    }

    /**
     * Message processing.
     * @param waitTime
     */
	public int processMessages(TimeVal waitTime) {		
		// Blocks on the local queue only while no channel is registered, since select would have
		// nothing to wait on. Otherwise it takes at most one message without waiting, and the
		// select timeout paces the loop.
		processNextLocalMsg(selector.keys().isEmpty());
		
		if( isSessionManagerThread() && stopped ) {
			// notified from within the thread about stop request
			return 0;
		}
		
		return processServerMessages(waitTime);
	}	
	
    /**
     * Register API instance.
     * @param q quote system api instance
     */
	private int processApiRegistration(QuoteSystemAPI q) {
		try {
			// Registration is queued rather than done directly because Selector.register blocks
			// while another thread is inside select on the same selector. A closed channel yields
			// 0.
			q.quoteServerSC().register(selector,SelectionKey.OP_READ,q);
		} catch (ClosedChannelException e) {
			return 0;
		}
		
        return 1;
	}
	
	/**
	 * De-register API instance.
	 * @param q
	 */
	private int processApiDeRegistration(QuoteSystemAPI q) {
		// keyFor returns null for a channel never registered here, as when its registration found
		// the channel closed. The cancelled key leaves the key set at the next select.
		SelectionKey key = q.quoteServerSC().keyFor(selector);
		if (key != null)
			key.cancel();
		
		return 0;
	}
	
	void registerApiInstance(QuoteSystemAPI q) throws ClosedChannelException {
		msgQ.sendMsg(new RegisterMsg(SM_MSG_REGISTER,q));
	}
	
	void deRegisterApiInstance(QuoteSystemAPI q) {
		msgQ.sendMsg(new RegisterMsg(SM_MSG_DEREGISTER,q));
	}
        
    public SessionManager() throws IOException {
    	// Stays stopped until start() is called.
    	stopped = true;    	    	
    	selector = Selector.open();
		msgQ = new MsgQ();
 	}
    
    protected void finalize() {
		try {
			selector.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Send shutdown message.
     */
    public void shutdown() {
    	msgQ.sendMsg(new Msg());
    }

    private void processShutdown() {
    	stopped = true;    	
    }

    /**
     * Start session manager.
     * @throws IOException 
     */
    public synchronized void start() throws IOException {
    	// An earlier thread shares stopped and the queue, so it must take the shutdown sent to it
    	// before a new one starts; otherwise it runs beside the new thread or stops it.
    	if (thread != null && !isSessionManagerThread()) {
    		try {
    			thread.join();
    		} catch (InterruptedException e) {
    			Thread.currentThread().interrupt();
    		}
    	}
    	stopped = false;
    	thread = new Thread(this);
		// Each start gets a new name suffix; as a daemon, the thread does not keep the JVM alive.
		thread.setName("SessionManager" + threadInstanceId++);
		thread.setDaemon(true);
    	thread.start();
    }
    
    private boolean isSessionManagerThread() {
    	return Thread.currentThread().equals(thread);
    }
    
	public void run() {
        // A 1 ms select timeout lets queued register and shutdown messages be picked up promptly.
        TimeVal tv = new TimeVal(1);

        while( !stopped ) {
        	processMessages(tv);
        }
    }
    
	/**
	 * Process messages from server.
	 * @param tv
	 */
	private int processServerMessages(TimeVal tv) {		
        // Check if any API instances are registered
        if( selector.keys().isEmpty() ) {
        	return 0;
        }
        
        int availableKeys = 0;
        int msgsProcessed = 0;
    	try {
    		// null blocks until a channel is ready, 0 polls, any other value waits that many
    		// milliseconds. An IOException counts as nothing ready.
    		if( tv == null )
    			availableKeys = selector.select(0);
    		else if( tv.time() == 0 )
    			availableKeys = selector.selectNow();
    		else
    			availableKeys = selector.select(tv.time());
    	} catch( IOException e ) {
    		availableKeys = 0;
    	}
    	
        // A key stays in the selected set while its API keeps returning messages, so ready APIs
        // are served one message each per pass. A key is removed, and the count lowered, once its
        // API returns <= 0 or the key is no longer readable.
        while( availableKeys > 0 ) {
        	Set<SelectionKey> keys = selector.selectedKeys();
			Iterator<SelectionKey>  it = keys.iterator();
        	
			while( it.hasNext() ) {        		
        		SelectionKey key = it.next();
        		QuoteSystemAPI quoteApi = (QuoteSystemAPI)key.attachment();
                
        		/**
                 * !!! If there are no error/close reports caused by this key, retrieve one quote and
                 *     push it to the application, leaving keys selected (we can process more)
                 */
        		if( key.isValid() && key.isReadable() ) {
 				    if( quoteApi.processNextMsg() <= 0 ) {
                        // TODO: dispatch error
                        it.remove();
                        availableKeys--;
                    } else {
                    	msgsProcessed++;
                    }
        		} else {
        			it.remove();
        			availableKeys--;
        		}
        	}           	
        }
        
        return msgsProcessed;
	}
}
