// Stand-in for the Flutter embedding's EventChannel.EventSink: a stream of events to the app's
// Dart side, handed in by the framework. Only the member MainActivity calls.
package unnamed;

public interface Sink {
	void success(Object event);
}
