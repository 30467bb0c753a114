package com.obvavik.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.config.AIConfigLoader;
import com.obvavik.ai.config.ModelCapability;
import com.obvavik.ai.config.ModelConfig;
import com.obvavik.ai.health.AIConfigCheck;
import com.obvavik.ai.health.AnthropicProviderCheck;
import com.obvavik.ai.health.AwsCredentialsCheck;
import com.obvavik.ai.health.BedrockEmbeddingCheck;
import com.obvavik.ai.health.OllamaEmbeddingCheck;
import com.obvavik.ai.health.OllamaModelCheck;
import com.obvavik.ai.health.OllamaProviderCheck;
import com.obvavik.ai.health.OpenAIEmbeddingCheck;
import com.obvavik.ai.health.OpenAIProviderCheck;
import com.obvavik.base.health.HealthCheck;
import com.obvavik.base.health.HealthCheckHelper;
import com.obvavik.base.health.HealthLevel;
import com.obvavik.standin.AIProvidersStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The AI health checks against the LLM providers' stand-in, started in process: providers, models
 * and embedding models that pass; an unknown model and a stopped provider that fail with their
 * message, and the checks that depend on a failed one.
 */
class AIHealthChecksTest {

  private static AIProvidersStandIn standIn;

  private static AIConfig config;

  @BeforeAll
  static void start() throws Exception {
    standIn = new AIProvidersStandIn(0, List.of("gpt-4o-mini", "text-embedding-3-small", "llama3.2", "all-minilm", "amazon.titan-embed-text-v2:0"));
    String url = standIn.url();
    Path xml = Files.createTempFile("ai-", ".xml");
    Files.writeString(xml, "<ai timeout=\"60\">"
        + "<provider name='openai' type='openai' url='" + url + "/v1' api-key='k'/>"
        + "<provider name='ollama' type='ollama' url='" + url + "'/>"
        + "<provider name='anthropic' type='anthropic' url='" + url + "' api-key='k'/>"
        + "<provider name='bedrock' type='bedrock' url='" + url + "' region='eu-west-1' access-key-id='a' secret-access-key='s'/>"
        + "<provider name='stopped' type='ollama' url='http://localhost:1'/>"
        + "<models default='gpt-4o-mini'/>"
        + "<model name='gpt-4o-mini' provider='openai'/><model name='llama3.2' provider='ollama' capabilities='vision'/>"
        + "<embedding modality='text' provider='ollama' model='all-minilm' dimension='384'/>"
        + "<project name='acme'/></ai>");
    config = new AIConfigLoader().load(xml.toFile());
    Files.delete(xml);
  }

  @AfterAll
  static void stop() {
    standIn.close();
  }

  @Test
  void providersModelsAndEmbeddingsPass() {
    HealthCheckHelper helper = new HealthCheckHelper();
    helper.register(new AIConfigCheck(config));
    helper.register(new OpenAIProviderCheck(config.getProvider("openai")));
    helper.register(new AnthropicProviderCheck(config.getProvider("anthropic")));
    helper.register(new OllamaProviderCheck(config.getProvider("ollama")));
    helper.register(new OllamaModelCheck(config.getModelsConfig().getModel("llama3.2"), config.getProvider("ollama")));
    helper.register(new OllamaEmbeddingCheck(config.getTextEmbeddingConfig(), config.getProvider("ollama")));
    helper.register(new OpenAIEmbeddingCheck(embedding("text-embedding-3-small", 256), config.getProvider("openai")));
    helper.register(new AwsCredentialsCheck(config.getProvider("bedrock")));
    helper.register(new BedrockEmbeddingCheck(embedding("amazon.titan-embed-text-v2:0", 512), config.getProvider("bedrock")));
    List<HealthCheck> checks = helper.execute(HealthLevel.DEEP);
    assertEquals(9, checks.size());
    for (HealthCheck check : checks) {
      assertTrue(check.isSuccessful(), check.id() + ": " + check.message());
    }
    Map<String, String> messages = checks.stream().collect(Collectors.toMap(HealthCheck::id, HealthCheck::message));
    assertEquals("Found 5 models on OpenAI", messages.get("provider:openai"));
    assertEquals("Model 'llama3.2' answers on Ollama", messages.get("OLLAMAmodel:llama3.2"));
    assertEquals("Embedding model returns vectors of 512 dimensions", messages.get("BEDROCK-embedding:amazon.titan-embed-text-v2:0"));
  }

  @Test
  void unknownModelAndStoppedProviderFail() {
    HealthCheckHelper helper = new HealthCheckHelper();
    helper.register(new OllamaModelCheck(new ModelConfig("mistral", "ollama", "Mistral", Set.of()), config.getProvider("ollama")));
    helper.register(new OllamaProviderCheck(config.getProvider("stopped")));
    helper.register(new OllamaModelCheck(new ModelConfig("llama3.2", "stopped", "Llama", Set.of(ModelCapability.VISION)), config.getProvider("stopped")));
    helper.register(new AwsCredentialsCheck(config.getProvider("ollama")));
    List<HealthCheck> checks = helper.execute(HealthLevel.STANDARD);
    assertEquals("Model not found on Ollama", checks.get(0).message());
    assertFalse(checks.get(1).isSuccessful());
    assertTrue(checks.get(1).message().startsWith("Unable to connect to Ollama: "), checks.get(1).message());
    assertEquals("Not checked: provider:stopped failed", checks.get(2).message());
    assertEquals("Missing AWS settings of provider 'ollama': region, access-key-id, secret-access-key", checks.get(3).message());
    assertFalse(checks.get(3).isSuccessful());
  }

  private static com.obvavik.ai.config.EmbeddingConfig embedding(String model, int dimension) {
    return new com.obvavik.ai.config.EmbeddingConfig(com.obvavik.ai.config.Modality.TEXT, "", model, dimension);
  }

}
