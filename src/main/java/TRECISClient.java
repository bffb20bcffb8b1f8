/*
 * Downloads a dataset over AMQP: it connects to the data exchange broker, declares a private queue
 * bound to the TRECIS-Streams exchange under a random key, starts a TweetConsumer on that queue,
 * then publishes a request naming the event and that key. The consumer runs on the client
 * library's threads and writes the tweets to files, while main polls its count and done flag once
 * a second. The phases run in order, and any failure before Phase 5 exits with status 1, so later
 * phases never run with a null channel.
 */
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.util.Random;

public class TRECISClient {

	
	
	
	public static void main(String[] args) {
		boolean noNewLinesInTweet=false;
		String eventid=null;
		// The --noNewLinesInTweet flag is matched ignoring case and every other argument becomes
		// the event id, so the last one wins; with none, eventid stays null and the request
		// carries the text null.
		for(String c : args) {
			if(c.equalsIgnoreCase("--noNewLinesInTweet"))
				noNewLinesInTweet = true;
			else
				eventid =c;
		}
		
		String exchangeName = "TRECIS-Streams";
		
		System.err.println("### TRECIS Downloader Client V2 ###");
		// Within main the flag only selects which of these two messages is printed.
		if(noNewLinesInTweet)
			System.err.println("Attempting to get dataset with id "+eventid+", posts will be printed one line per tweet to standard out.");
		else
			System.err.println("Attempting to get dataset with id "+eventid+", posts will be printed in pretty format to standard out.");

		
		
		System.err.print("Phase 1: Connecting to data exchange server...");
		
		ConnectionFactory factory;
		Connection conn = null;
		Channel channel = null;
		
		try {
			factory = new ConnectionFactory();
			factory.setUsername("YOUR_USERNAME");
			factory.setPassword("YOUR_PASSWORD");
			factory.setVirtualHost("dataexchange");
			// Host and port come from the exchange.host and exchange.port system properties,
			// defaulting to exchange.example and 80.
			factory.setHost(System.getProperty("exchange.host", "exchange.example"));
			factory.setPort(Integer.getInteger("exchange.port", 80));
			conn = factory.newConnection();
			channel = conn.createChannel();
		} catch (Exception e) {
			System.err.println("FAILED");
			System.err.println("Phase 1: Connection to data exchange server failed or was rejected, maybe the service is offline, try mailing support@mail.example");
			e.printStackTrace();
			System.exit(1);
		}
		System.err.println("OK");
		
		System.err.print("Phase 2: Setting up exchange queue for download...");
		
		Random r = new Random();
		// A random long in decimal, possibly negative, serves as the queue name, the routing key
		// and the reply address in the request.
		String queueID = String.valueOf(r.nextLong());
		
		try {
			// The queue is non-durable, exclusive and auto-deleted, so it belongs to this
			// connection and goes away when the connection closes; binding with routing key
			// queueID delivers only messages published with that key.
			channel.queueDeclare(queueID, false, true, true, null);
			channel.queueBind(queueID, exchangeName, queueID);
		} catch (IOException e) {
			System.err.println("FAILED");
			System.err.println("Phase 2: Either the queue could not be created or binding failed.");
			e.printStackTrace();
			System.exit(1);
		}
		System.err.println("OK");
		
		
		System.err.print("Phase 3: Preparing to recieve data from the data exchange server...");
		
		// With manual acknowledgement, TweetConsumer acks each delivery itself in handleDelivery.
		boolean autoAck = false;
		
		TweetConsumer consumer = new TweetConsumer(channel);		
		try {
			channel.basicConsume(queueID, autoAck, "datasetDownloadConsumer"+queueID, consumer);
		} catch (IOException e) {				
			e.printStackTrace();
			System.err.println("FAILED");
			System.err.println("Phase 3: Failed to create and start consumer thread");
			e.printStackTrace();
			System.exit(1);
		}
		System.err.println("OK");
		
		System.err.print("Phase 4: Requesting dataset...");
			
		// The request body is eventid:queueID, for example 42:-8123, published to the exchange
		// with the StreamRequests routing key.
		byte[] messageBodyBytes = (eventid+":"+queueID).getBytes();
		try {
			channel.basicPublish(exchangeName, "StreamRequests", null, messageBodyBytes);
		} catch (IOException e) {
			System.err.println("FAILED");
			System.err.println("Phase 4: Unable to sent stream start request");
			e.printStackTrace();
			System.exit(1);
		}
		System.err.println("OK");
		
		System.err.println("Phase 5: Waiting for data...");
		// The loop stops once five checks in a row see an unchanged count; the first check
		// compares against 0, so if nothing ever arrives the fifth check, about four seconds in,
		// ends the download.
		int maxWait = 5;
		int prevCount = 0;
		int waits = 0;

		while(true)
		{
			
			if(consumer.isDone()) {
				System.err.println("Download complete, shutting down connections...");
				break;
			}
			System.err.println("   Recieved "+consumer.getCount()+" tweets");
			if(prevCount == consumer.getCount()) {
				waits++;
			}
			else {
				waits=0;
			}
			prevCount = consumer.getCount();
			if(waits < maxWait) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			else {
				System.err.println("Wait time exceeeded between messages recieved, terminating process, YOU MAY NOT HAVE ALL OF THE POSTS!");
				// As on END, the consumer's writers are closed, so the tweets already written keep their
				// gzip trailer.
				try {
					for(String w : consumer.writers.keySet()) {
						consumer.writers.get(w).close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			}
		}
		
		System.err.print("Phase 6: Shutting down...");
		
		try {
			// The channel is closed before the connection that owns it. abort, unlike close, does not
			// throw when a failed delivery has already closed the channel, so the connection is
			// closed too and the process can end.
			channel.abort();
			conn.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.err.println("OK");		
		System.err.println("### Done ###");
		
	}
	
	
}
