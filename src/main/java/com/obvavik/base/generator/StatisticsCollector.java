package com.obvavik.base.generator;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;

import java.util.Map;
import java.util.TreeMap;

/**
 * Collects, for each generator, how many times it ran, how long it took and how many runs failed.
 *
 * <p>The dispatcher adds every run; {@code GetGeneratorStatistics} prints them.
 */
public final class StatisticsCollector implements UniversallyPrintable {

  /**
   * There is one collector per server, shared by every thread that runs generators.
   */
  private static final StatisticsCollector INSTANCE = new StatisticsCollector();

  /** Statistics by generator name, sorted by name. */
  private final Map<String, Stats> stats = new TreeMap<>();

  private StatisticsCollector() {
  }

  /**
   * @return The collector of this server.
   */
  public static StatisticsCollector getInstance() {
    return INSTANCE;
  }

  /**
   * Records one run of a generator.
   *
   * @param generator The generator's name (its simple class name).
   * @param millis    How long the run took, in milliseconds.
   * @param error     Whether the run ended with an error.
   */
  public synchronized void add(String generator, long millis, boolean error) {
    Stats s = this.stats.computeIfAbsent(generator, _ -> new Stats());
    s.count++;
    s.total += millis;
    // Min starts at 0, so the first run sets it directly. Otherwise Math.min would keep 0 forever.
    s.min = s.count == 1 ? millis : Math.min(s.min, millis);
    s.max = Math.max(s.max, millis);
    if (error) s.errors++;
  }

  /**
   * Forgets all the statistics collected so far.
   */
  public synchronized void clear() {
    this.stats.clear();
  }

  @Override
  public synchronized void print(OutputPrinter out) {
    out.startObject("generators");
    out.startCollection("generators", OutputPrinter.CollectionOption.JSON_ONLY);
    for (Map.Entry<String, Stats> e : this.stats.entrySet()) {
      Stats s = e.getValue();
      out.startObject("generator");
      out.field("name", e.getKey());
      out.field("count", s.count);
      out.field("errors", s.errors);
      out.field("total", s.total);
      // This is integer division, so the average is truncated: a total of 10 over 3 runs prints 3.
      // Count is at least 1, because entries are only made by add.
      out.field("average", s.total / s.count);
      out.field("min", s.min);
      out.field("max", s.max);
      out.endObject();
    }
    out.endCollection();
    out.endObject();
  }

  /** The figures of one generator; times in milliseconds. */
  private static final class Stats {
    long count;
    long errors;
    long total;
    long min;
    long max;
  }
}
