/*
 * Consumes the dataset stream from the AMQP queue: each delivery is acknowledged, parsed for its
 * topic and datasetid, and appended to a gzip file per topic, until an END message closes every
 * file and sets the flag that TRECISClient polls. count, isDone and writers are shared with that
 * polling loop, which also closes writers on timeout.
 */
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class TweetConsumer extends DefaultConsumer {

	Channel channel;
	boolean isDone=false;
	int count=0;
	public TweetConsumer(Channel channel) {
		super(channel);
		this.channel = channel;
	}
	
	ObjectMapper mapper = new ObjectMapper();
	Map<String,BufferedWriter> writers = new HashMap<String, BufferedWriter>();
	
	@Override
	public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) 
	      throws IOException {
		long deliveryTag = envelope.getDeliveryTag();		
		// The ack comes first, so the broker drops the message even if the parsing or writing
		// below throws.
		this.channel.basicAck(deliveryTag, false);
		
		String tweet=  new String(body, "UTF-8");
		JsonNode json = mapper.readTree(tweet);
		String topic = json.get("topic").asText();
		String datasetid = json.get("datasetid").asText();
		
		if(topic.equalsIgnoreCase("END")) {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			for(String w : writers.keySet()) {
				writers.get(w).close();
			}
			
			//shutdown
			isDone=true;
			return;
		}
		if(!writers.containsKey(topic)) {
			System.err.println("   New Topic "+topic);					
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(fileInWorkingDirectory(datasetid+"."+topic+".json.gz"))), "UTF-8"));
			writers.put(topic, writer);
		}
		// The body text is written as received, followed by a newline.
		writers.get(topic).write(tweet+'\n');	
		count++;
	}
	
	private static File fileInWorkingDirectory(String name) throws IOException {
		File base = new File(".").getCanonicalFile();
		File file = new File(base, name).getCanonicalFile();
		// Canonical paths and a startsWith that compares whole name elements keep output files
		// inside the working directory.
		if (!file.toPath().startsWith(base.toPath()) || file.equals(base)) {
			throw new IOException("Output file is outside the working directory: " + name);
		}
		return file;
	}
	
	public boolean isDone() {
		return isDone;
	}
	public int getCount() {
		return count;
	}
}
