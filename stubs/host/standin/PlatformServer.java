/*
 * STAND-IN for the platform server (PLAN.md, Stand-ins): the social, bank, assets and webview hosts
 * of ServerMode, which StandIns routes here by the Host header.
 * platform stand-in: written in issue 4
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

public class PlatformServer implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		GameServer.send(exchange, 404, "text/plain", "not found");
	}
}
