/*
 * Manual driver that logs in with fixed local settings and exercises the DDA connection classes;
 * main runs only the buffered disconnect test against server "CC". Each test sends a burst of
 * messages with function 1, reference 0 and a fixed qualifier. It then waits and prints or counts
 * whatever replies have arrived, catching any IOException and printing it.
 */
package com.jalleria.comms.dda;

import java.io.IOException;

public class DDATest {

    String host, database, user, userPassword, account, accountPassword;
    
    public static void main(String[] args) throws IOException {
       DDATest t = new DDATest();
       t.init();
       t.runTests();
    }
    
    public void init() {
        host = "localhost";
        database = "pdb";
        user = "SYSMAN";
        userPassword = "";
        account = "SYSMAN";
        accountPassword = "";
    }
    
    public void runTests() {
        BufferedDisconnectTest("CC");
    }
    
    /**
     * Uses the unbuffered DDATcp directly: ten sends, a ten second pause, then reads only while
     * bytes are already waiting on the socket, so replies arriving after the first empty check are
     * not printed.
     */
    public void echoTest(String server) {
        try{
            System.out.println("creating connection");
            DDATcp con = new DDATcp(host, database, user, account, server);
            con.connect();
            
            byte[] qualifier = "Qualifier".getBytes();
            byte[] data = "data".getBytes();
            System.out.println("Sending data");
            for(int i = 10;i > 0; i--){
                con.send(new DDAMsg( 1, 0, qualifier, data));    
            };
            sleepABit(10);

            System.out.println("Receiving data");
            while(con.dataAvailable()){
                System.out.println(con.receive().toString());
            };
            con.disconnect();
        }
        catch(IOException e){
            System.out.println(e);
        }
    }
    
    /**
     * Same exchange through the buffered connection, whose reader thread fills its fifo during the
     * pause.
     */
    public void BufferdEchoTest(String server) {
         try{
             System.out.println("creating connection");
             BufferedDDAServerConnection bs = new BufferedDDAServerConnection(host, database, user, userPassword, account, accountPassword, server);
             byte[] qualifier = "Qualifier".getBytes();
             byte[] data = "data".getBytes();
             for(int i = 10;i > 0; i--){
                 bs.write(new DDAMsg( 1, 0, qualifier, data));    
             };
             sleepABit(10);
             while(!bs.readerIsEmpty()){
                 System.out.println(bs.read().toString());
             };
             bs.disconnect();
         } catch (IOException e){
             System.out.println(e);
         }
     }
   
         public void BufferedDisconnectTest(String server)  {
         try{
             System.out.println("creating connection");
             BufferedDDAServerConnection bs = new BufferedDDAServerConnection(host, database, user, userPassword, account, accountPassword, server);
            byte[] qualifier = "Qualifier".getBytes();
            byte[] data = "disconnect".getBytes();
            for(int i = 100;i > 0; i--){
                bs.write(new DDAMsg( 1, 0, qualifier, data));    
            };
            
            // Busy-waits, printing on each pass, until the writer fifo reports empty after the 100
            // queued messages.
            while(!bs.writerIsEmpty()){
                System.out.println("output not empty");
            }; 
            sleepABit(1);
            int count = 0;
            while(!bs.readerIsEmpty()){
                bs.read();
                count++;
            };
            System.out.println("Received " + count + " messages.");
            bs.disconnect();
        } catch (IOException e){
            System.out.println(e);
        }
    }
     
     /**
      * Waits on this object's own monitor, which requires the method to be synchronized; nothing
      * notifies it, so it returns after seconds times 1000 milliseconds, e.g. 10 gives 10000.
      */
     public synchronized void sleepABit(int seconds){
         try{
             wait(seconds*1000);
         } catch (InterruptedException ie){
         }
     }
    
    
}
