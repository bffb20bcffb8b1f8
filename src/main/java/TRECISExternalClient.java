/*
 * Downloads a dataset through the exchange's HTTP gateway instead of AMQP. main reads institution
 * details from the JSON file named by the first argument and registers them, asks the server for a
 * queue id, and requests the event named in that file's request field for that queue. It then
 * polls getData once a second and appends each tweet to a gzip file per topic. It stops on an END
 * record or after five polls in a row bring nothing new, then closes the files and asks the server
 * to close the queue. The helper methods each make one request against baseURL and turn failures
 * into null, false or an empty list, except that createQueueAndBind throws on a non-200 status.
 */
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;

public class TRECISExternalClient {

	// The data exchange server's base URL, set by the exchange.host and exchange.port properties.
	static String baseURL = "http://"+System.getProperty("exchange.host", "exchange.example")+":"+Integer.getInteger("exchange.port", 80)+"/dataexchangeaccess/";
	
	
	
	public static void main(String[] args) {
		String infoFile = args[0];
		
		System.err.println("### TRECIS Downloader Client V2 ###");


		ObjectMapper mapper = new ObjectMapper();

		
		System.err.print("Phase 1: Checking and uploading institution information...");
		String eventid =null;
		try {
			// The file is parsed into InstitutionInfo and serialized again, so the server receives
			// the fields as that class maps them rather than the raw file text; a missing file or
			// a parse error lands in the catch below.
			InstitutionInfo info = mapper.readValue(new File(infoFile), InstitutionInfo.class);
			boolean responseOk = postUserInfo(mapper.writeValueAsString(info));
			if(responseOk==false) {
				System.err.println("FAILED");
				System.err.println("Server rejected the InstitutionInfo provided, please check the data format is complete...");
				System.exit(1);
			}
			eventid = info.request;
		} catch (Exception e) {
			System.err.println("FAILED");
			System.err.println("Failed to parse the InstitutionInfo file, exiting...");
			e.printStackTrace();
			System.exit(1);
		}
		System.err.println("OK");
		System.err.println("Attempting to get dataset with id "+eventid+", posts will be written one line per tweet.");
		
		
		System.err.print("Phase 2: Setting up exchange queue for download...");
		// The returned body text is the queue id used by every later call; null, from an I/O
		// error, stops the run here.
		String queueID = createQueueAndBind();
		if(queueID == null)
		{
			System.err.println("FAILED");
			System.err.println("Phase 1: Either the queue could not be created or binding failed.");
			System.exit(1);
		}
		System.err.println("OK");
		
		
			
		System.err.print("Phase 3: Requesting dataset...");
			
		
		// The request names the event and the queue as one query parameter, for example 42:123456.
		boolean requestOK = postRequest(eventid+":"+queueID);
		if(requestOK==false)
		{
			System.err.println("FAILED");
			System.err.println("Phase 2: Unable to sent stream start request");			
			System.exit(1);
		}
		System.err.println("OK");
		
		
		// Each topic gets one open gzip writer, created on that topic's first tweet and kept until
		// the loop ends.
		Map<String,BufferedWriter> writers = new HashMap<String, BufferedWriter>();
		System.err.println("Phase 4: Reading data...");
		int maxWait = 5;
		int prevCount = 0;
		int waits = 0;
		boolean isDone = false;
		int count = 0;
		while(isDone == false)
		{
			// Any exception while handling a batch is printed and the remaining tweets of that
			// batch are dropped; the loop then goes on to the wait check and the next poll.
			try {
				List<JsonNode> recievedData = getData(queueID);
				for(JsonNode tweet : recievedData)
				{
					String topic = tweet.get("topic").asText();
					String datasetid = tweet.get("datasetid").asText();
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
						// continue skips writing the END record itself, and isDone ends the loop
						// once the rest of the batch is handled.
						continue;
					}
					if(!writers.containsKey(topic)) {
						System.err.println("   New Topic "+topic);					
						// The file name comes from the topic's first tweet, so datasetid 7 and
						// topic T1 give 7.T1.json.gz in the working directory; later tweets of
						// that topic reuse this writer whatever their datasetid.
						BufferedWriter writer  = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(fileInWorkingDirectory(datasetid+"."+topic+".json.gz"))), "UTF-8"));
						writers.put(topic, writer);
					}
					// Each tweet is written as compact JSON on its own line.
					writers.get(topic).write(tweet.toString()+'\n');	
					count++;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if(isDone) {
				System.err.println("Download complete, shutting down connections...");
				break;
			}
			
			System.err.println("   Recieved "+count+" tweets");
			// A poll that added no tweets increments waits, and any new tweet resets it to 0, so
			// five empty polls in a row end the loop.
			if(prevCount == count) {
				waits++;
			}
			else {
				waits=0;
			}
			prevCount = count;
			if(waits < maxWait) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			else {
				System.err.println("Wait time exceeeded between messages recieved, terminating process, YOU MAY NOT HAVE ALL OF THE POSTS!");
				// As on END, the writers are closed, so the tweets already written keep their gzip trailer.
				try {
					for(String w : writers.keySet()) {
						writers.get(w).close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			}
		}
		
		// Reached after both the END path and the timeout path.
		closeQueue(queueID);
		
		
		System.err.println("Recieved a total of "+count+" tweets");
		System.err.println("### Done ###");
		
	}
	
	private static File fileInWorkingDirectory(String name) throws IOException {
		// Both paths are canonical, so .. and symbolic links are resolved before the check.
		// Path.startsWith compares whole name elements, so /w/data2 does not count as inside
		// /w/data, and a name such as ../x.json.gz is rejected with an IOException.
		File base = new File(".").getCanonicalFile();
		File file = new File(base, name).getCanonicalFile();
		if (!file.toPath().startsWith(base.toPath()) || file.equals(base)) {
			throw new IOException("Output file is outside the working directory: " + name);
		}
		return file;
	}
	
	/**
	 * Returns the response body with its lines joined by '\n' and trimmed, or null on an I/O error.
	 * A non-200 status throws a RuntimeException that this method does not catch.
	 */
	public static String createQueueAndBind()
	{
		StringBuilder output = new StringBuilder();
	
		try {

			URL url = new URL(baseURL+"createQueueAndBind");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Accept", "application/json");

			if (conn.getResponseCode() != 200) {
				throw new RuntimeException("Failed : HTTP error code : "
						+ conn.getResponseCode());
			}

			BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())));

			String line;
			while ((line = br.readLine()) != null) {
				output.append(line);
				output.append('\n');
			}

			conn.disconnect();

		  } catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		  } catch (IOException e) {
			e.printStackTrace();
			return null;
		  }
		// trim drops the '\n' appended after the last line, so a one-line body 123456 yields
		// "123456".
		return output.toString().trim();
	}
	
	public static List<JsonNode> getData(String queueID)
	{
		List<JsonNode> output = new ArrayList<JsonNode>();
		
		try {

			// A non-200 status or an I/O error yields an empty list, which the polling loop counts
			// as a poll with nothing new.
			URL url = new URL(baseURL+"getData?queueID="+queueID);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			
			conn.setRequestMethod("GET");
			
			conn.setRequestProperty("Accept", "application/json");

			if (conn.getResponseCode() != 200) {
				conn.disconnect();
				return output;
			}

			BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream()), "UTF-8"));
			StringBuilder build = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				build.append(line);
				build.append('\n');
			}

			conn.disconnect();
			
			
			
			ObjectMapper mapper = new ObjectMapper();
			
			// the response is an array of strings, each holding one tweet as JSON
			JsonNode t = mapper.readTree(build.toString());
			Iterator<JsonNode> iteratorT = t.iterator();
			while(iteratorT.hasNext())
			{
				// The text of each array element is parsed a second time; if one element fails to
				// parse, the tweets parsed before it are still returned.
				String singleTweetString = iteratorT.next().asText();
				output.add(mapper.readTree(singleTweetString));
			}

		  } catch (MalformedURLException e) {
			e.printStackTrace();
		  } catch (IOException e) {
			e.printStackTrace();
		  }
		return output;
	}
	
	public static boolean postRequest(String request)
	{
		List<String> output = new ArrayList<String>();
	
		try {

			// Returns true only on status 200; the body lines are read but not inspected, and any
			// exception gives false.
			URL url = new URL(baseURL+"postRequest?request="+request);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Accept", "application/json");

			if (conn.getResponseCode() != 200) {
				conn.disconnect();
				return false;
			}

			BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())));

			String line;
			while ((line = br.readLine()) != null) {
				output.add(line);
			}

			conn.disconnect();

		  } catch (Exception e) {
			e.printStackTrace();
			return false;
		  }
		return true;
	}
	
	
	/**
	 * POSTs the JSON text as UTF-8 and returns true only on status 200. Any exception is printed
	 * and yields false.
	 */
	public static boolean postUserInfo(String info)
	{
		HttpClient httpClient = HttpClientBuilder.create().build();
		try {
			HttpPost request = new HttpPost(baseURL+"registerDownload");		

			
			StringEntity params =new StringEntity(info, "UTF-8");
			
			request.addHeader("content-type", "application/json");
			
			request.setEntity(params);
			HttpResponse response = httpClient.execute(request);

			int returncode =response.getStatusLine().getStatusCode();
			
			if(returncode == 200)
				return true;
			else {
				System.err.println("   Server response code: "+returncode);
				return false;
			}
				
		}
		catch (Exception ex) {
			ex.printStackTrace();
		} 
		return false;
	}
	
	/**
	 * Follows the pattern of postRequest against the closeQueue endpoint, returning true only on
	 * status 200.
	 */
	public static boolean closeQueue(String queueID)
	{
		List<String> output = new ArrayList<String>();
	
		try {

			URL url = new URL(baseURL+"closeQueue?queueID="+queueID);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Accept", "application/json");

			if (conn.getResponseCode() != 200) {
				conn.disconnect();
				return false;
			}

			BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())));

			String line;
			while ((line = br.readLine()) != null) {
				output.add(line);
			}

			conn.disconnect();

		  } catch (Exception e) {
			e.printStackTrace();
			return false;
		  }
		return true;
	}
	
	
}
