/*
 * Shows the details of the point supplied by the hosting activity: an optional buy button, a
 * gallery or a single image, a localized description and an audio toggle. onCreateView fetches the
 * point through the MapContentHandler cast and, when it is null, finishes the activity instead of
 * building views. setupViews fills every widget from the point's booking id and multimedia. When
 * audio is offered, the fragment registers for AudioPlayer notifications, onEventMainThread turns
 * them into the button's selected state, and onDestroyView unregisters it.
 */
package pt.beware.mysight.routes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.renleren.common.utils.AudioPlayer;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.UIL;

import java.io.File;
import java.util.ArrayList;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.common.Localization;
import pt.beware.mysight.MySightFragment;
import pt.beware.mysight.R;
import pt.beware.mysight.utils.GalleryWithStuff;
import pt.beware.mysight.utils.Helper;
import pt.beware.mysight.utils.ZoomGalleryActivity;

public class PointDescriptionFragment extends MySightFragment {
	
	public static Enum TYPEFACE;
	private static final String TAG = CodeUtils.getTag(PointDescriptionFragment.class);
	private ViewGroup view;
	private Point point;
	
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.view = (ViewGroup) inflater.inflate(R.layout.point_fragment, container, false);
		
		// The host activity must implement MapContentHandler or this cast throws; a null point
		// closes the activity, but the inflated view is still returned.
		point = ((BaseRouteCoreGoogleMapBridge.MapContentHandler) getActivity()).getPoint();
		if (point == null) {
			Log.w(TAG, "onCreateView: NO POINT");
			getActivity().finish();
		} else {
			setupViews();
		}

		return view;
	}

	private void setupViews() {
		final ImageView image = (ImageView) view.findViewById(R.id.image);
		final GalleryWithStuff imageGallery = (GalleryWithStuff) view.findViewById(R.id.gallery);
		TextView desc = (TextView) view.findViewById(R.id.text);
		Button buyBtn = (Button) view.findViewById(R.id.buyHereBtn);

		// BUY
		Integer id4Booking = point.getId4Booking();
		// The button keeps its layout visibility unless a positive booking id exists; the click
		// handler re-reads the id from the point when tapped.
		if (id4Booking != null && id4Booking > 0) {
			buyBtn.setVisibility(View.VISIBLE);
			buyBtn.setText(Localization.tf("buy_hi", "buy_hi"));
			buyBtn.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					Helper.openBuyWebview(getActivity(), point.getId4Booking());
				}
			});
		}
		
		
		// GALLERY
		final ArrayList<File> images = point.getMultimedia().getFiles("gallery");

		// More than one gallery file uses the gallery and hides the single image, exactly one uses
		// the plain image, and none hides both.
		if (images.size() > 1) {
			// multiple images
			imageGallery.setVisibility(View.VISIBLE);
			float density = getResources().getDisplayMetrics().density;
			int widthPixels = getResources().getDisplayMetrics().widthPixels;
			// The width is the screen width minus 30dp on each side, e.g. 1080px at density 3
			// gives 1080 - 180 = 900px.
			int imageWidth = (int) (widthPixels - 30 * density * 2);
			imageGallery.setImageWidth(imageWidth);

			imageGallery.setupWithImageList(images);
			image.setVisibility(View.GONE);
			
			imageGallery.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ZoomGalleryActivity.open(getActivity(), images);
				}
			});
		} else if (images.size() == 1) {
			// One image
			image.setImageBitmap(UIL.loadSync(images.get(0)));
			
			// The height is set after layout because the width is only known then; it keeps a 4:3
			// ratio, so an 800px wide view gets 600px.
			CodeUtils.runOnGlobalLayout(image, new CodeUtils.RunnableWithView<ImageView>() {
				@Override public void run(ImageView view) {
					view.getLayoutParams().height = view.getWidth() * 3 / 4;
					view.requestLayout();
				}
			});
			
			imageGallery.setVisibility(View.GONE);
			image.setVisibility(View.VISIBLE);
			
			image.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					ZoomGalleryActivity.open(getActivity(), images);
				}
			});
		} else {
			// No image
			image.setVisibility(View.GONE);
			imageGallery.setVisibility(View.GONE);
		}
		
		// An empty fallback means a missing translation yields blank text, which the check below
		// hides.
		String text = Localization.tf(point.getCodeDescription(), "");

		// hide description if empty
		if (text.trim().isEmpty()) {
			desc.setVisibility(View.GONE);
		} else {
			desc.setText(text);
		}

		audioBtn = (ImageButton) view.findViewById(R.id.audioBtn);
		audio = point.getMultimedia().getFirstFile("audios");
		
		
		// Audio is offered only inside a PointActivity that allows it and when the first audio
		// file exists on disk or in the package; otherwise the button is hidden and no
		// registration happens.
		if (!activityCanPlayAudios() || !audioExists()) {
			audioBtn.setVisibility(View.GONE);
		} else {
			AudioPlayer.AudioPlayerNotification.register(this);
			
			// The initial state mirrors the global player, so the button shows as selected while
			// any audio is playing.
			audioBtn.setSelected(AudioPlayer.isPlaying());
			audioBtn.setOnClickListener(audioBtnClick);
		}
	}
	
	private boolean audioExists() {
		return audio != null && (audio.exists() || UIL.existsOnPackage(audio.getName()));
	}

	private boolean activityCanPlayAudios() {
		return getActivity() instanceof PointActivity && ((PointActivity) getActivity()).canPlayAudios();
	}

	private File audio;

	View.OnClickListener audioBtnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Selected means playing, so a tap stops playback; the button's look is then updated
			// by player notifications, not here.
			if (v.isSelected()) {
				AudioPlayer.stop();
			} else {
				AudioPlayer.playOrResumeFile(audio);
			}
		}
	};
	private ImageButton audioBtn;

	@SuppressWarnings("unused")
	public void onEventMainThread(Object e) {
		// Other event types are ignored; PLAY selects the button, PAUSE and STOP clear it, and any
		// other status throws.
		if (e instanceof AudioPlayer.AudioPlayerNotification) {
			final AudioPlayer.AudioPlayerNotification notification = (AudioPlayer.AudioPlayerNotification) e;
			
			switch (notification.status) {
				case PLAY:
					audioBtn.setSelected(true);
					break;
				case PAUSE:
				case STOP:
					audioBtn.setSelected(false);
					break;
				default:
					throw new RuntimeException("audio status not implemented: " + notification.status);
			}
		}
	}

	@Override public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the registration in setupViews so no notifications reach the destroyed view.
		AudioPlayer.AudioPlayerNotification.unregister(this);
	}
}
