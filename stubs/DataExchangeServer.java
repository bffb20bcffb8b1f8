/*
 * Stand-in for the data exchange server: the small program beside the RabbitMQ broker of
 * stubs/rabbitmq.sh. It serves each dataset "<eventid>" from the file "<datasets folder>/<eventid>.json",
 * one tweet JSON object a line, over AMQP to TRECISClient and over HTTP to TRECISExternalClient.
 * Start: java -cp target/trecis-client.jar stubs/DataExchangeServer.java <datasets folder>
 */
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

public class DataExchangeServer {

	static String exchangeName = "TRECIS-Streams";
	static ObjectMapper mapper = new ObjectMapper();

	public static void main(String[] args) throws Exception {
		Path datasets = Path.of(args[0]);
		ConnectionFactory factory = new ConnectionFactory();
		factory.setUsername("YOUR_USERNAME");
		factory.setPassword("YOUR_PASSWORD");
		factory.setVirtualHost("dataexchange");
		factory.setHost("localhost");
		factory.setPort(5672);
		Connection conn = factory.newConnection();

		// AMQP part: each request "<eventid>:<queueID>" gets the dataset's lines, then END, routed
		// to queueID.
		Channel channel = conn.createChannel();
		channel.exchangeDeclare(exchangeName, "direct");
		String requestQueue = channel.queueDeclare().getQueue();
		channel.queueBind(requestQueue, exchangeName, "StreamRequests");
		channel.basicConsume(requestQueue, true, (consumerTag, delivery) -> {
			String request = new String(delivery.getBody(), StandardCharsets.UTF_8);
			String eventid = request.substring(0, request.lastIndexOf(':'));
			String queueID = request.substring(request.lastIndexOf(':') + 1);
			Path dataset = datasets.resolve(eventid + ".json");
			if (!Files.isRegularFile(dataset)) {
				System.err.println("No dataset " + eventid + ": " + dataset + " does not exist");
				return;
			}
			for (String line : Files.readAllLines(dataset, StandardCharsets.UTF_8))
				channel.basicPublish(exchangeName, queueID, null, line.getBytes(StandardCharsets.UTF_8));
			String end = mapper.createObjectNode().put("topic", "END").put("datasetid", eventid).toString();
			channel.basicPublish(exchangeName, queueID, null, end.getBytes(StandardCharsets.UTF_8));
		}, consumerTag -> {});

		// HTTP part: the /dataexchangeaccess/ calls of TRECISExternalClient, each on a channel of
		// its own. Every call takes at most one query parameter.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
		server.createContext("/dataexchangeaccess/", exchange -> {
			String call = exchange.getRequestURI().getPath().substring("/dataexchangeaccess/".length());
			String query = exchange.getRequestURI().getQuery();
			String value = query == null ? "" : query.substring(query.indexOf('=') + 1);
			int status = 200;
			String body = "";
			try (Channel http = conn.createChannel()) {
				switch (call) {
				case "registerDownload":
					JsonNode info = mapper.readTree(exchange.getRequestBody());
					for (String field : new String[] {"institution", "contactname", "email", "request"}) {
						String text = info.path(field).textValue();
						if (text == null || text.isEmpty())
							status = 400;
					}
					break;
				case "createQueueAndBind":
					body = UUID.randomUUID().toString();
					http.queueDeclare(body, false, false, false, null);
					http.queueBind(body, exchangeName, body);
					break;
				case "postRequest":
					http.basicPublish(exchangeName, "StreamRequests", null, value.getBytes(StandardCharsets.UTF_8));
					break;
				case "getData":
					ArrayNode messages = mapper.createArrayNode();
					GetResponse message;
					while (messages.size() < 100 && (message = http.basicGet(value, true)) != null)
						messages.add(new String(message.getBody(), StandardCharsets.UTF_8));
					body = messages.toString();
					break;
				case "closeQueue":
					http.queueDelete(value);
					break;
				default:
					status = 404;
				}
			} catch (Exception e) {
				e.printStackTrace();
				status = 500;
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		System.err.println("DataExchangeServer ready: AMQP on localhost:5672, HTTP on localhost:8080, datasets in " + datasets);
	}
}
