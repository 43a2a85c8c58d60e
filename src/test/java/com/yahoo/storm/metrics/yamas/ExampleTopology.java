/*
 * Runs a word topology with one spout and one bolt in an in-process LocalCluster for fifteen
 * seconds, with YamasMetricsConsumer registered, so each metrics report can be watched on standard
 * output.
 */
package com.yahoo.storm.metrics.yamas;

import backtype.storm.Config;
import backtype.storm.LocalCluster;
import backtype.storm.task.TopologyContext;
import backtype.storm.testing.TestWordSpout;
import backtype.storm.topology.BasicOutputCollector;
import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.topology.TopologyBuilder;
import backtype.storm.topology.base.BaseBasicBolt;
import backtype.storm.tuple.Tuple;
import backtype.storm.utils.Utils;

import java.util.Map;

/**
 * Runs a word topology in a LocalCluster with YamasMetricsConsumer registered, so that each
 * report is printed by the Yamas client stand-in.
 */
public class ExampleTopology {
    /**
     * Serves as both the words metric's interval and the built-in metrics bucket size, so both
     * kinds of point reach the consumer every two seconds.
     */
    private static final int BUCKET_SECS = 2;

    /**
     * Counts the words it is given in a CountMetric.
     */
    public static class CountingBolt extends BaseBasicBolt {
        private CountMetric words;

        @Override
        public void prepare(@SuppressWarnings("rawtypes") Map stormConf, TopologyContext context) {
            // registerMetric returns the CountMetric it was given, so execute increments the same
            // object that Storm reads and resets every BUCKET_SECS.
            words = context.registerMetric("words", new CountMetric(), BUCKET_SECS);
        }

        @Override
        public void execute(Tuple input, BasicOutputCollector collector) {
            // One increment per tuple; reading and resetting the count is left to the metrics
            // system.
            words.incr();
        }

        @Override
        public void declareOutputFields(OutputFieldsDeclarer declarer) {
        }
    }

    public static void main(String[] args) {
        TopologyBuilder builder = new TopologyBuilder();
        builder.setSpout("words", new TestWordSpout(), 1);
        // With one task on each side, shuffleGrouping sends every word from the spout to the
        // single counting bolt.
        builder.setBolt("count", new CountingBolt(), 1).shuffleGrouping("words");

        Config conf = new Config();
        // One consumer task with the argument "example", which the consumer tests show becomes the
        // application name ahead of any config value.
        conf.registerMetricsConsumer(YamasMetricsConsumer.class, "example", 1);
        conf.put(Config.TOPOLOGY_BUILTIN_METRICS_BUCKET_SIZE_SECS, BUCKET_SECS);

        LocalCluster cluster = new LocalCluster();
        cluster.submitTopology("yamas-example", conf, builder.createTopology());
        // Fifteen seconds allows about seven two-second buckets before shutdown.
        Utils.sleep(15000);
        cluster.shutdown();
    }
}
