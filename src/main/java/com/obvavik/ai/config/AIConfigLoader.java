/*
 * Loads the AI settings by parsing the file with DOCTYPE declarations refused and handing the root
 * element to toConfig. toConfig reads each kind of element in turn through the elements, first,
 * attributes and integer helpers, and builds one AIConfig from the results. Any failure falls back
 * to NO_AI after it is logged, so callers never get a partial configuration. Examples of such
 * failures are a parse error, an unknown provider type, modality or capability, or a timeout that
 * is not a number.
 */
package com.obvavik.ai.config;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the AI configuration from an <code>ai.xml</code> file:
 *
 * <pre>{@code
 * <ai enabled="true" timeout="60" max-retries="3">
 *   <provider name="openai" type="openai" url="http://localhost:8095/v1" api-key="..."/>
 *   <model name="gpt-4o-mini" provider="openai" title="GPT-4o mini" capabilities="vision"/>
 *   <models default="gpt-4o-mini" default-small="gpt-4o-mini"/>
 *   <embedding modality="text" provider="openai" model="text-embedding-3-small" dimension="384"/>
 *   <store type="memory"/>
 *   <project name="acme"/>  (or <projects all="true"/>)
 * </ai>
 * }</pre>
 *
 * <p>The attributes of a provider or store other than its name and type are its settings.
 */
public final class AIConfigLoader {

  private static final Logger LOGGER = LoggerFactory.getLogger(AIConfigLoader.class);

  /**
   * @param f The ai.xml file.
   * @return The configuration it holds, or {@link AIConfig#NO_AI} if it cannot be read or is not
   *         valid (the error is logged).
   */
  public AIConfig load(File f) {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // A file that declares a DOCTYPE is rejected outright, so no entity it defines is ever
      // expanded; such a file ends up in the catch below.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      Element ai = factory.newDocumentBuilder().parse(f).getDocumentElement();
      return toConfig(ai);
    } catch (Exception ex) {
      // The file and the exception are both logged; NO_AI replaces anything toConfig had built so
      // far.
      LOGGER.error("Unable to load the AI configuration from {}", f, ex);
      return AIConfig.NO_AI;
    }
  }

  private static AIConfig toConfig(Element ai) {
    // Keeps providers in document order; a repeated name replaces the earlier settings but keeps
    // the first position.
    Map<String, ProviderConfig> providers = new LinkedHashMap<>();
    for (Element e : elements(ai, "provider")) {
      // Every attribute except name and type becomes a setting, e.g. url and api-key.
      Map<String, String> settings = attributes(e, "name", "type");
      providers.put(e.getAttribute("name"), new ProviderConfig(e.getAttribute("name"), ProviderType.require(e.getAttribute("type")), settings));
    }
    Map<String, ModelConfig> models = new HashMap<>();
    for (Element e : elements(ai, "model")) {
      Set<ModelCapability> capabilities = EnumSet.noneOf(ModelCapability.class);
      // An absent attribute gives "" and splits to [""]; a leading separator also yields an empty
      // first string; both are skipped, and "vision, vision" adds one entry.
      for (String c : e.getAttribute("capabilities").split("[,\\s]+")) {
        if (!c.isEmpty()) capabilities.add(ModelCapability.require(c));
      }
      String name = e.getAttribute("name");
      // hasAttribute is needed because getAttribute returns "" for an absent attribute, so only a
      // missing title falls back to the name, while title="" stays empty.
      String title = e.hasAttribute("title") ? e.getAttribute("title") : name;
      models.put(name, new ModelConfig(name, e.getAttribute("provider"), title, capabilities));
    }
    // Only the first models element counts; without one, both defaults are empty.
    Element defaults = first(ai, "models");
    ModelsConfig modelsConfig = new ModelsConfig(models,
        defaults == null ? "" : defaults.getAttribute("default"),
        defaults == null ? "" : defaults.getAttribute("default-small"));
    List<EmbeddingConfig> embeddings = new ArrayList<>();
    for (Element e : elements(ai, "embedding")) {
      embeddings.add(new EmbeddingConfig(Modality.require(e.getAttribute("modality")), e.getAttribute("provider"),
          e.getAttribute("model"), integer(e, "dimension", 0)));
    }
    Element storeElement = first(ai, "store");
    StoreConfig store = storeElement == null ? StoreConfig.NO_STORAGE
        : new StoreConfig(StoreType.require(storeElement.getAttribute("type")), attributes(storeElement, "type"));
    Set<String> projectNames = new HashSet<>();
    for (Element e : elements(ai, "project")) {
      projectNames.add(e.getAttribute("name"));
    }
    Element projectsElement = first(ai, "projects");
    // Only the exact value "true" selects every project.
    boolean all = projectsElement != null && "true".equals(projectsElement.getAttribute("all"));
    // With neither all nor any named project, the shared NOTHING value is used.
    ProjectsConfig projects = all || !projectNames.isEmpty() ? new ProjectsConfig(all, projectNames) : ProjectsConfig.NOTHING;
    // Enabled unless the attribute is exactly "false", so an absent attribute means enabled.
    return new AIConfig(!"false".equals(ai.getAttribute("enabled")), integer(ai, "timeout", AIConfig.DEFAULT_TIMEOUT_SECONDS),
        integer(ai, "max-retries", AIConfig.DEFAULT_MAX_RETRIES), providers, embeddings, store, projects, modelsConfig);
  }

  private static List<Element> elements(Element parent, String name) {
    List<Element> elements = new ArrayList<>();
    // getElementsByTagName matches descendants at any depth, in document order, so same-named
    // elements nested deeper are read too.
    NodeList nodes = parent.getElementsByTagName(name);
    for (int i = 0; i < nodes.getLength(); i++) {
      elements.add((Element) nodes.item(i));
    }
    return elements;
  }

  private static Element first(Element parent, String name) {
    List<Element> elements = elements(parent, name);
    return elements.isEmpty() ? null : elements.get(0);
  }

  private static Map<String, String> attributes(Element e, String... except) {
    Map<String, String> settings = new HashMap<>();
    NamedNodeMap attributes = e.getAttributes();
    for (int i = 0; i < attributes.getLength(); i++) {
      Node a = attributes.item(i);
      if (!List.of(except).contains(a.getNodeName())) settings.put(a.getNodeName(), a.getNodeValue());
    }
    return settings;
  }

  private static int integer(Element e, String name, int def) {
    String value = e.getAttribute(name);
    // " 60 " gives 60; a value that is not a number throws NumberFormatException, which load
    // catches.
    return value.isEmpty() ? def : Integer.parseInt(value.trim());
  }

}
