package com.jalleria.comms.dda;

import com.jalleria.util.Fifo;

import java.io.IOException;

/**
 * Class that implements a thread which reads in data streams into a fifo buffer for later reading.
 */
public class DDAReader extends Fifo implements Runnable {

    private DDATcp connection;
    private volatile boolean hadError = false;
    
    public void setConnection(DDATcp connection) {
    	this.connection = connection;
    }
    
    /**
     * Reads a message from the fifo and returns it. Throws an IOException 
     * if reading from the connection has failed.
     */
    public DDAMsg DDARead() throws IOException {
    	if (hadError) throw new IOException("DDA write error");
        return (DDAMsg) read();
    }
  
    /**
     * Starts up the thread so that it can read messages from the TCP connection 
     * and put them into the fifo. This will note if the fifo is being filled for the first 
     * time as every reciever needs to know if a message has arrived.<br>
     * Updates are done by using the Observable Object methods, if anyone 
     * registers to recieve them of course.
     */
    public void run() {
    	if (connection != null) {
    		try {
    			while (true) {
    				DDAMsg m = connection.receive();
	                write(m);
	                if(size() == 1) {
	                    setChanged();
	                    notifyObservers(m);
	                }
    			}
    		} catch (IOException e) {
    	    	hadError = true;
    		}
    	}
    }
        
    public boolean isEmpty(){
        return super.isEmpty();
    }
}
