package com.obvavik.ws;

import com.obvavik.base.security.SecurityUtils;

import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

/**
 * Endpoint configuration.
 *
 * <p>This is necessary to retrieve the session attributes of the user
 * set when logged in, and to pass that info on to the web socket context.
 */
public final class EndpointConfigurator extends ServerEndpointConfig.Configurator {

  /**
   * Copies member ID and username from the HTTP session into the endpoint config's user
   * properties, which Endpoint reads back. Both must be present or neither is copied, leaving
   * getMemberId null.
   */
  @Override
  public void modifyHandshake(ServerEndpointConfig config, HandshakeRequest request, HandshakeResponse response) {
    HttpSession httpSession = (HttpSession) request.getHttpSession();
    if (httpSession != null) {
      Long memberId = SecurityUtils.getSessionMemberId(httpSession);
      Object username = httpSession.getAttribute("ps-username");
      if (memberId != null && username != null) {
        Map<String, Object> properties = config.getUserProperties();
        properties.put("ps-memberid", memberId);
        properties.put("ps-username", username);
      }
    }
  }

}
