package com.norlaria.niagarasparkplugb.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Keeps subscriptions in two maps. Exact topics are looked up directly, and wildcard filters are
 * matched level by level against every incoming topic.
 */
public class SparkplugBSubscriberTopic
{
    private ConcurrentHashMap<String, BiConsumer<String, MqttMessage>> stringTopicMap = new ConcurrentHashMap<>();

    private ConcurrentHashMap<String, BiConsumer<String, MqttMessage>> wildCardTopicMap = new ConcurrentHashMap<>();

    private static final String SINGLE_MATCHING_WILDCARD = "+";

    private static final String MULTI_MATCHING_WILDCARD = "#";

    private static final String TOPIC_LEVEL_SEPARATOR = "/";

    private static final String MULTI_LEVEL_WILDCARD_PATTERN = "/#";

    /**
     * Clears all subscribed topics.
     */
    public void clearSubscriberMap()
    {
        // Swaps in a new map instead of clearing the old one, so an iterator already taken in
        // findAllSubscribedPoints keeps walking the old map.
        if (!this.stringTopicMap.isEmpty())
        {
            this.stringTopicMap = new ConcurrentHashMap<>();
        }
        if (!this.wildCardTopicMap.isEmpty())
        {
            this.wildCardTopicMap = new ConcurrentHashMap<>();
        }
    }

    /**
     * Put topic to subscription
     * @param topic the topic of the point
     * @param listener the BiConsumer of the point containing the actions to be executed for the
     *            topic
     * @return true, the point stored successfully
     */
    public boolean putTopic(final String topic, final  BiConsumer<String, MqttMessage> listener)
    {
       // Any '+' or '#' anywhere in the string sends the topic to the wildcard map, whether or not
       // isValidTopic accepts it. Putting the same topic again replaces its consumer.
       if(topic.contains(SINGLE_MATCHING_WILDCARD) || topic.contains(MULTI_MATCHING_WILDCARD))
       {
           this.wildCardTopicMap.put(topic, listener);
       }
       else
       {
           this.stringTopicMap.put(topic, listener);
       }

       // Always returns true.
       return true;
    }

    /**
     * Remove topic from the subscription
     * @param topic the topic of the point
     * @return the removed BiConsumer, or null if none was subscribed
     */
    public Object removeTopic(final String topic)
    {
        // Uses the same test as putTopic, so removal looks in the map the topic was stored in.
        if(topic.contains(SINGLE_MATCHING_WILDCARD) || topic.contains(MULTI_MATCHING_WILDCARD))
        {
            return this.wildCardTopicMap.remove(topic);
        }
        else
        {
            return this.stringTopicMap.remove(topic);
        }
    }

    /**
     * To check the given topic already has a point subscribed for it
     * @param topic the topic to check
     * @return true, if already subscribed for given topic else false
     */
    public boolean isTopicAlreadySubscribed(final String topic)
    {
        // Compares exact key strings only, so a subscribed "a/+" does not make "a/b" report true.
        if(this.stringTopicMap.containsKey(topic) || this.wildCardTopicMap.containsKey(topic))
        {
            return true;
        }

        return false;
    }

    /**
     * Find all the points that are subscribed for this topic or a matching wildcard topic
     *
     * @param topic topic of the incoming message
     * @return list of BiConsumer's
     */
    public List<BiConsumer<String, MqttMessage>> findAllSubscribedPoints(final String topic)
    {
        final List<BiConsumer<String, MqttMessage>> points = new ArrayList<>();

        // A message can reach several consumers. For example, "a/b" gets the exact entry "a/b"
        // plus every wildcard entry such as "a/+" or "#".
        BiConsumer<String, MqttMessage> subsPoint = this.stringTopicMap.get(topic);
        if(subsPoint != null)
        {
            points.add(subsPoint);
        }

        // Every incoming message scans all wildcard filters.
        final Iterator<Map.Entry<String, BiConsumer<String, MqttMessage>>> wildCardTopicsIt = this.wildCardTopicMap.entrySet().iterator();
        while (wildCardTopicsIt.hasNext())
        {
            final Map.Entry<String, BiConsumer<String, MqttMessage>> entry = wildCardTopicsIt.next();
            if (checkForTopicMatching(entry.getKey(), topic))
            {
                points.add(entry.getValue());
            }
        }

        return points;
    }

    /**
     * Check the given topic of the point is matching to the topic where message arrived and return the state.
     *
     * @param topicOfPoint topic of the point subscribed
     * @param topicWhereMessageArrived the topic where the message arrived
     * @return true ,if topic of point is matching to the topic where message arrived
     */
    private boolean checkForTopicMatching(final String topicOfPoint, final String topicWhereMessageArrived)
    {
        // String.split drops trailing empty strings, so "a/b/" splits like "a/b". A leading "/"
        // gives an empty first level.
        String[] topicOfPointArr = topicOfPoint.split(SparkplugBSubscriberTopic.TOPIC_LEVEL_SEPARATOR);
        String[] topicWhereMessageArrivedArr = topicWhereMessageArrived.split(SparkplugBSubscriberTopic.TOPIC_LEVEL_SEPARATOR);
        final int topicWhereMessageArrivedLength = topicWhereMessageArrivedArr.length;

        for (int index = 0 ; index < topicOfPointArr.length ; index++)
        {
            // A filter with more levels than the topic fails here, except at a trailing '#' level,
            // which also matches the parent level: "a/#" matches "a".
            if(index >= topicWhereMessageArrivedLength)
                return SparkplugBSubscriberTopic.MULTI_MATCHING_WILDCARD.equals(topicOfPointArr[index]);

            if (!topicWhereMessageArrivedArr[index].equals(topicOfPointArr[index]))
            {
                // '+' accepts exactly one level of any content.
                if (SparkplugBSubscriberTopic.SINGLE_MATCHING_WILDCARD.equals(topicOfPointArr[index]))
                {
                    continue;
                }
                else if (SparkplugBSubscriberTopic.MULTI_MATCHING_WILDCARD.equals(topicOfPointArr[index]))
                {
                    // '#' accepts all remaining levels, and no later filter levels are checked.
                    return true;
                }
                return false;
            }

        }

        // All filter levels matched, so this succeeds only if the topic has no extra levels. "a/+"
        // matches "a/b" but not "a/b/c" (2 levels against 3).
        return topicOfPointArr.length >= topicWhereMessageArrivedLength;
    }

    /**
     * Checks if the topic string is a valid topic to subscribe
     *
     * @param topicToSubscribe String of the topic to subscribe
     * @return true , if the topic to subscribe is valid
     */
    public boolean isValidTopic(final String topicToSubscribe)
    {
        // A topic with no wildcard is always valid; nothing else, not even emptiness, is checked.
        boolean isValidTopic = true;

        // When both wildcards appear, only the '#' rules are applied.
        if (topicToSubscribe.contains(MULTI_MATCHING_WILDCARD))
        {
            isValidTopic = isValidMultiMatchingWildCardTopic(topicToSubscribe);
        }
        else if (topicToSubscribe.contains(SINGLE_MATCHING_WILDCARD))
        {
            isValidTopic = isValidSingleMatchingWildCardTopic(topicToSubscribe);
        }

        return isValidTopic;
    }

    /**
     * Method to check the topic string is a valid single matching wildcard topic
     * <p>
     * Rule: Single-level Wildcard is represented by the plus symbol +
     * Rule: The single-level wildcard can be used at any level
     *
     * @param topicString String of the topic to subscribe
     * @return true ,if topic is a valid single matching wildcard
     */
    private boolean isValidSingleMatchingWildCardTopic(final String topicString)
    {
        boolean isValidSingleMatchingWildCardTopic = true;

        final char singleLevelWildcardChar = SINGLE_MATCHING_WILDCARD.charAt(0);

        final char topicLevelSeparatorChar = TOPIC_LEVEL_SEPARATOR.charAt(0);

        final char[] chars = topicString.toCharArray();

        final int length = chars.length;

        char prev = 0;

        char next = 0;

        for (int i = 0; i < length; i++)
        {
            prev = i - 1 >= 0 ? chars[i - 1] : 0;

            next = i + 1 < length ? chars[i + 1] : 0;

            // '+' must have '/' or the string boundary on both sides. "+", "a/+/b" and "+/a" pass;
            // "a+/b" and "a/+b" fail.
            if (chars[i] == singleLevelWildcardChar && (prev != topicLevelSeparatorChar && prev != 0 || next != topicLevelSeparatorChar && next != 0))
            {
                isValidSingleMatchingWildCardTopic = false;

                break;
            }
        }
        return isValidSingleMatchingWildCardTopic;
    }

    /**
     * Method to check the topic string is a valid multi matching wildcard topic
     * <p>
     * 1. The multi-level wildcard can be used only on its own, or at the end of a topic filter, never in the middle.
     * <p>
     * 2. Multi-level Wildcard is represented by the number sign '#'
     * <p>
     * 3. Multi-level wildcard represents the parent and any number of child levels
     *
     * @param topicToSubscribe topic string to subscribe
     * @return true, if topic is valid multi level wildcard topic
     */
    private boolean isValidMultiMatchingWildCardTopic(final String topicToSubscribe)
    {
        boolean isValidTopic = true;

        // Needs exactly one '#', and the topic must be "#" alone or end with "/#". So "a/#"
        // passes, while "a#" and "a/#/b" fail.
        if (isMoreThanOneMultiWildCardChar(topicToSubscribe)
                || topicToSubscribe.contains(MULTI_MATCHING_WILDCARD) && topicToSubscribe.length() > 1 && !topicToSubscribe.endsWith(MULTI_LEVEL_WILDCARD_PATTERN))
        {
            isValidTopic = false;
        }
        return isValidTopic;
    }

    /**
     * Method to check the more than one multilevel wildcard character
     *
     * @param topicToSubscribe topic string to subscribe
     * @return true, if the topic contains more than one multilevel wildcard character
     */
    private boolean isMoreThanOneMultiWildCardChar(final String topicToSubscribe)
    {
        boolean isMoreThanOneMultiWildCardChar = false;

        int idx = 0;

        int count = 0;

        // Counts occurrences and stops at the second one found.
        while ((idx = topicToSubscribe.indexOf(MULTI_MATCHING_WILDCARD, idx)) != -1)
        {
            count++;
            if (count > 1)
            {
                isMoreThanOneMultiWildCardChar = true;
                break;
            }

            idx += MULTI_MATCHING_WILDCARD.length();
        }

        return isMoreThanOneMultiWildCardChar;
    }

}
