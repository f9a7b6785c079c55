package components.base.google;

import components.base.error.ErrorHandler;
import components.base.net.HTTPSConnection;

/**
 * Manages chat hook interface.
 */
public class ChatHook
{
    /**
     * Sends message to the given (hook) address
     * 
     * @param message - message to be sent
     * @param url - Hook Address
     * @return Returns true if webhook of chat returns 200.
     */
	public boolean sendHookMessage(String message, String url)
	{
		boolean result = false;

		// The message is placed inside a JSON string literal unchanged. Callers must pass text
		// that is already JSON-escaped.
		String requestBody = "{\"text\": \"" + message + "\"}";

		try 
		{
		    HTTPSConnection conn = new HTTPSConnection();
			// The body is sent as UTF-8 JSON.
			conn.sendPost(url, requestBody, "", "", "", "application/json; charset=UTF-8", "UTF-8");
			int responseCode = conn.getResponse();
			conn.close();
			
			// Only exactly 200 counts as success; other statuses return false. An exception is
			// passed to ErrorHandler and also yields false.
			if (responseCode == 200) 
			{
				result = true;
			}            	
		} 
		catch (Exception e)
		{
			ErrorHandler.handleException(e);
		}
		return result;	
	}

	
    /**
     * Sends card request to the given (hook) address
     * 
     * @param title   - card title
     * @param text    - text/subtitle
     * @param handler - Handler
     * @param serverId
     * @param agentId
     * @param url     - Hook Address
     * @return Returns true if webhook of chat returns 200.
     */
	public boolean sendHookCard(String title, String text, String handler, String serverId, String agentId, String url)
	{
		boolean result = false;

		// The card has a header and key/value widgets for handler, server id and agent id. All
		// values are inserted unescaped, like the message in sendHookMessage. The "Händler:" label
		// contains a non-ASCII character, which is carried by the UTF-8 encoding passed to
		// sendPost.
		String requestBody =
				"{\"cards\": [\r\n" + 
				"\t    {\r\n" + 
				"\t      \"header\": {\r\n" + 
				"\t        \"title\": \"" + title + "\",\r\n" + 
				"\t        \"subtitle\": \"" + text + "\",\r\n" + 
				"\t      },\r\n" + 
				"\t      \"sections\": [\r\n" + 
				"\t        {\r\n" + 
				"\t          \"widgets\": [\r\n" + 
				"\t              {\r\n" + 
				"\t                \"keyValue\": {\r\n" + 
				"\t                  \"topLabel\": \"H\u00e4ndler:\",\r\n" + 

				"\t                  \"content\": \"" + handler + "\"\r\n" + 
				"\t                  }\r\n" + 
				"\t              },\r\n" + 

				"\t              {\r\n" + 
				"\t                \"keyValue\": {\r\n" + 
				"\t                  \"topLabel\": \"ServerId:\",\r\n" + 

				"\t                  \"content\": \"" + serverId + "\"\r\n" + 
				"\t                }\r\n" + 
				"\t              },\r\n" + 

				"                 {\r\n" + 
				"\t                \"keyValue\": {\r\n" + 
				"\t                  \"topLabel\": \"AgentId:\",\r\n" + 

				"\t                  \"content\": \"" + agentId + "\"\r\n" + 
				"\t                }\r\n" + 
				"\t              },\r\n" + 
				"\t          ]\r\n" + 
				"\t        }\r\n" + 
				"\t       ]\r\n" + 
				"\t   }\r\n" + 
				"]}";

		try 
		{
			HTTPSConnection conn = new HTTPSConnection();
			// Same request and result handling as sendHookMessage: true only on status 200, false
			// after any exception.
			conn.sendPost(url, requestBody, "", "", "", "application/json; charset=UTF-8", "UTF-8");
			int responseCode = conn.getResponse();
			conn.close();		

			if (responseCode == 200) 
			{
				result = true;
			}           
		} 
		catch (Exception e) 
		{
			ErrorHandler.handleException(e);
		}
		return result;	
	}
	
	
    /**
     * Sends card request to the given (hook) address
     * 
     * @param title   - card title
     * @param text    - text/subtitle
     * @param handler - Handler
     * @param serverId
     * @param url     - Hook Address
     * @return Returns true if webhook of chat returns 200.
     */
	public boolean sendHookCardServer(String title, String text, String handler, String serverId, String url)
	{
		boolean result = false;

		// This is the same card as sendHookCard without the agent id widget.
		String requestBody =
				"{\"cards\": [\r\n" + 
				"\t    {\r\n" + 
				"\t      \"header\": {\r\n" + 
				"\t        \"title\": \"" + title + "\",\r\n" + 
				"\t        \"subtitle\": \"" + text + "\",\r\n" + 
				"\t      },\r\n" + 
				"\t      \"sections\": [\r\n" + 
				"\t        {\r\n" + 
				"\t          \"widgets\": [\r\n" + 
				"\t              {\r\n" + 
				"\t                \"keyValue\": {\r\n" + 
				"\t                  \"topLabel\": \"H\u00e4ndler:\",\r\n" + 

				"\t                  \"content\": \"" + handler + "\"\r\n" + 
				"\t                  }\r\n" + 
				"\t              },\r\n" + 

				"\t              {\r\n" + 
				"\t                \"keyValue\": {\r\n" + 
				"\t                  \"topLabel\": \"ServerId:\",\r\n" + 

				"\t                  \"content\": \"" + serverId + "\"\r\n" + 
				"\t                }\r\n" + 
				"\t              },\r\n" + 

				"\t          ]\r\n" + 
				"\t        }\r\n" + 
				"\t       ]\r\n" + 
				"\t   }\r\n" + 
				"]}";

		try 
		{
			HTTPSConnection conn = new HTTPSConnection();
			conn.sendPost(url, requestBody, "", "", "", "application/json; charset=UTF-8", "UTF-8");
			int responseCode = conn.getResponse();
			conn.close();		

			if (responseCode == 200) 
			{
				result = true;
			}           
		} 
		catch (Exception e) 
		{
			ErrorHandler.handleException(e);
		}
		return result;
	}

	
	/**
     * Sends card request to the given (hook) address
     * 
     * @param title   - card title
     * @param text    - text/subtitle
     * @param stack   - stack trace
     * @param handler - Handler
     * @param serverId
     * @param url     - Hook Address
     * @return Returns true if webhook of chat returns 200.
     */
	public boolean sendErrorCardServer(String title, String text, String stack, String handler, String serverId, String url)
	{
		boolean result = false;

		// This is the same card as sendHookCardServer plus a third widget flagged contentMultiline
		// for the stack text. The stack's line breaks and tabs are written as JSON escapes; the
		// rest is inserted unchanged like the other values.
		String requestBody =
			"{\"cards\": [\r\n" + 
			"\t    {\r\n" + 
			"\t      \"header\": {\r\n" + 
			"\t        \"title\": \"" + title + "\",\r\n" + 
			"\t        \"subtitle\": \"" + text + "\",\r\n" + 
			"\t      },\r\n" + 
			"\t      \"sections\": [\r\n" + 
			"\t        {\r\n" + 
			"\t          \"widgets\": [\r\n" + 
			"\t              {\r\n" + 
			"\t                \"keyValue\": {\r\n" + 
			"\t                  \"topLabel\": \"H\u00e4ndler:\",\r\n" + 
			"\t                  \"content\": \"" + handler + "\"\r\n" + 
			"\t                  }\r\n" + 
			"\t              },\r\n" + 
			"\t              {\r\n" + 
			"\t                \"keyValue\": {\r\n" + 
			"\t                  \"topLabel\": \"ServerId:\",\r\n" + 
			"\t                  \"content\": \"" + serverId + "\"\r\n" + 
			"\t                }\r\n" + 
			"\t              },\r\n" + 
			"\t\t\t\t  {\r\n" + 
			"\t                \"keyValue\": {\r\n" + 
			"\t                  \"topLabel\": \"Stack:\",\r\n" +  
			"\t\t\t\t\t  \"contentMultiline\": \"true\",\r\n" + 
			"\t                  \"content\": \"" + String.valueOf(stack).replace("\r", "\\r").replace("\n", "\\n").replace("\t", "\\t") + "\"\r\n" + 
			"\t                }\r\n" + 
			"\t              },\r\n" + 
			"\t          ]\r\n" + 
			"\t        }\r\n" + 
			"\t       ]\r\n" + 
			"\t   }\r\n" + 
			"]}";

		try 
		{
			HTTPSConnection conn = new HTTPSConnection();
			conn.sendPost(url, requestBody, "", "", "", "application/json; charset=UTF-8", "UTF-8");
			int responseCode = conn.getResponse();
			conn.close();		

			if (responseCode == 200) 
			{
				result = true;
			}           
		} 
		catch (Exception e) 
		{
			ErrorHandler.handleException(e);
		}
		return result;
	}
}
