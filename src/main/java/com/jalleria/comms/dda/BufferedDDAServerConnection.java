package com.jalleria.comms.dda;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

/**
 * This class provides a buffered connection that can be used 
 * to either transmit or receive multiple DDA messages.<br>
 * This is to be used where several messages are to be sent and 
 * a responce from the server is needed but not expected immediatly.
 * If immediate response is expectect then use the non-buffered connection 
 * methods found in <code>com.jalleria.comms.dda.DDATcp</code> as that is 
 * more efficient and opens fewer threads.
 * This class provides the means of opening a buffered connection and 
 * then using read & write methods on this connection.
 *
 */
public class BufferedDDAServerConnection extends java.util.Observable implements Observer {

    protected DDAReader reader;
    protected DDAWriter writer;
    
    protected DDATcp connection;
    
    /**
     * Instantiates a new buffered connection with the properties specified.
     * Throws IOException if the connect fails and the object is not created.
     */
    public BufferedDDAServerConnection(String host, String database, String user, String userPassword, String account, String accountPassword, String serverName) throws IOException
    {
        try {
            this.connection = new DDATcp(host,database,user+","+userPassword,account+","+accountPassword,serverName);
            this.connection.connect();
            
            reader = new DDAReader();
            reader.setConnection(connection);
            reader.addObserver(this);
            
            writer = new DDAWriter();
            writer.setConnection(connection);
            
            Thread w = new Thread(writer);
            w.setDaemon(true);
            w.start();
            
            Thread r = new Thread(reader);
            r.setDaemon(true);
            r.start();


        } catch (IOException e){
            throw e;
        }
    }
    
    public void disconnect() {
    	connection.disconnect();
    	reader.setConnection(null);
    	writer.setConnection(null);
    }
    
    /**
     * Reads a single DDA Message from the fifo.
     */
    public DDAMsg read() throws IOException {
        return reader.DDARead();
    }
    
    /**
     * Writes one DDA message to the fifo, as soon as the buffer is clear this will be sent.
     */
    public void write(DDAMsg m) throws IOException{
        writer.DDAWrite(m);
    }
    
    public boolean readerIsEmpty() {
        return reader.isEmpty();
    }
    
    public boolean writerIsEmpty() {
        return writer.isEmpty();
    }
    
    /**
     * This method is used to respond to the message observable's notification that they have a message. 
     * It passes this notification on to any listeners.
     */    
    public void update(Observable s, Object o) {
        if(countObservers() > 0){
            setChanged();
            notifyObservers();
        }
    }
}
