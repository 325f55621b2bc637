// Stand-in for a topic operation (invented name): the topic BackgroundTask mode 5 reports.
package app.messaging;

public class SubscriptionRequest {
    public String topic;
}
