package com.jalleria.comms.dda;

import com.jalleria.util.Fifo;

import java.io.IOException;

/**
 * Class that implements a thread which reads in data packets from a fifo and sends them though the specified connection.
 *
 */
public class DDAWriter extends Fifo implements Runnable {
	private volatile boolean hadError = false;
    private DDATcp connection;
    
    public void setConnection(DDATcp connection) {
    	this.connection = connection;
    }
    
    /**
     * Writes a message to the fifo which will be sent as soon as possible.
     */
    public void DDAWrite(DDAMsg m) throws IOException{
	if (hadError) throw new IOException("DDA write error");
        write(m);
    }

    /**
     * Starts the thread running and allowing it to read messages from the fifo and write 
     * them out through the specified DDA connection.<br> This is so that they can be sent 
     * as soon as possible.
     */
    public void run() {
        DDAMsg m = null;
        if (connection != null) 
    		try {
    			while(true){
                    m = (DDAMsg) read();
                    connection.send(m);
    			}
            } catch (IOException e) {
        	    hadError = true;
            }
    }  
}
