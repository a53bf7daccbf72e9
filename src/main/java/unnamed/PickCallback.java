package unnamed;

import com.syriren.almobarak.MainActivity;

import java.util.List;

public final class PickCallback implements UriListCallback {
	private final int kind;
	private final Object target;

	/** Kind 7: target is the pending PickerResult. Kind 6: target is the MainActivity of a share. */
	public PickCallback(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final void onResult(List results) {
		if (this.kind == 7) {
			((PickerResult)this.target).success(results);
			return;
		}
		Sink shareSink = ((MainActivity)this.target).shareSink;
		if (shareSink != null) {
			shareSink.success(results);
		}
	}
}
