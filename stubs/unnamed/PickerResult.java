// Stand-in for the Flutter embedding's MethodChannel.Result: the reply to one call from the app's
// Dart side, handed in by the framework. Only the members MainActivity calls.
package unnamed;

public interface PickerResult {
	void success(Object result);

	void error(String code, String message, Object details);
}
