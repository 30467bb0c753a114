package com.obvavik.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.embedding.EmbeddingConfigurationLifecycle;
import com.obvavik.ai.config.Modality;
import com.obvavik.ai.config.ModelCapability;
import com.obvavik.ai.config.ProviderType;
import com.obvavik.ai.config.StoreType;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.TestDatabase;
import com.obvavik.service.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * The AI configuration: the start loads the web application's ai.xml, get-ai-config shows it and,
 * reloaded, its change,
 * and a file that is not valid leaves AI disabled.
 */
class AIConfigTest {

  @Test
  void loadedAtStartThenReloaded() throws Exception {
    Path xml = TestServer.webapp().resolve("WEB-INF/config/ai.xml");
    String shipped = Files.readString(xml);
    AIConfig config = AIConfig.getInstance();
    assertTrue(config.isEnabled());
    assertEquals(ProviderType.OLLAMA, config.getProvider("ollama").type());
    assertEquals("http://localhost:8095/v1", config.getProvider("openai").getProperty("url", ""));
    assertEquals("gpt-4o-mini", config.getDefaultModel().name());
    assertEquals("llama3.2", config.getDefaultSmallModel().name());
    assertTrue(config.getModelsConfig().getModel("gpt-4o-mini").hasCapability(ModelCapability.VISION));
    assertEquals(2, config.listModelsByProvider("openai").size() + config.listModelsByProvider("ollama").size());
    assertEquals(384, config.getEmbeddingConfig(Modality.TEXT).dimension());
    assertEquals(StoreType.MEMORY, config.getStore().type());
    assertTrue(config.getProjects().includes("acme-authors"));
    Long admin = TestDatabase.get().adminId;
    String shown = TestServer.behindLicence("/api/get-ai-config", "application/xml", admin).body();
    assertEquals("gpt-4o-mini", TestServer.xml(shown).getAttribute("default-model"), shown);
    assertTrue(shown.contains("name=\"llama3.2\"") && shown.contains("name=\"ollama\""), shown);
    try {
      Files.writeString(xml, shipped.replace("<projects all=\"true\"/>", "<project name=\"acme\"/>")
          .replace("name=\"llama3.2\" provider=\"ollama\"", "name=\"mistral\" provider=\"ollama\""));
      shown = TestServer.behindLicence("/api/get-ai-config?reload=true", "application/xml", admin).body();
      assertTrue(shown.contains("name=\"mistral\"") && !shown.contains("name=\"llama3.2\""), shown);
      AIConfig reloaded = AIConfig.getInstance();
      assertNull(reloaded.getModelsConfig().getModel("llama3.2"));
      assertEquals("ollama", reloaded.getModelsConfig().getModel("mistral").provider());
      // The default small model names a model that is gone
      assertNull(reloaded.getDefaultSmallModel());
      assertTrue(reloaded.getProjects().includes("acme-authors"));
      assertFalse(reloaded.getProjects().includes("acmex"));
      Files.writeString(xml, shipped.replace("type=\"ollama\"", "type=\"mystery\""));
      assertSame(AIConfig.NO_AI, AIConfig.load(Settings.getServletContext()));
    } finally {
      Files.writeString(xml, shipped);
      EmbeddingConfigurationLifecycle.onLoad(AIConfig.load(Settings.getServletContext()));
    }
  }

}
