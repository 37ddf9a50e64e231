/*
 * A RelativeLayout banner that inflates route_pub into itself and shows either a star graphic or
 * an image from a file, next to a text. Its first child starts invisible. slideIn moves that child
 * in from the right edge of the screen and shows it; slideOut moves it off to the right and hides
 * it. animatein, animateout and animateInAndOut combine these slides with a height animation
 * between 0 and 70dp, so the banner grows before its content slides in and shrinks only after the
 * content has left. Each call builds new animators, so calls share no animation state.
 */
package pt.beware.mysight.routes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renleren.common.utils.AnimationUtils;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.UIL;
import com.renleren.common.widgets.StarWidget;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

import java.io.File;

import pt.beware.mysight.R;

public class RoutePublicity extends RelativeLayout {

	private static final String TAG = CodeUtils.getTag(RoutePublicity.class);
	private ImageView imageView;
	private StarWidget starView;
	private TextView textView;
	/**
	 * Last bitmap given to setBitmap; setup starts it as the big_lamp drawable.
	 */
	Bitmap bitmap;
	/**
	 * Kept here and passed to the star widget only; it does not affect the image view.
	 */
	int color;

	public RoutePublicity(Context context) {
		super(context);
		setup();
	}

	public RoutePublicity(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public RoutePublicity(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}

	/**
	 * All three constructors call this, so every instance inflates the same layout and starts with
	 * its content hidden.
	 */
	private void setup() {
		LayoutInflater.from(getContext()).inflate(R.layout.route_pub, this);

		// If no params are attached yet, new ones are made. Either way the width fills the parent,
		// the height wraps its content, and the left margin is 20 px.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
		if (params == null) {
			params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		} else {
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		params.setMargins(20, 0, 0, 0);
		this.setLayoutParams(params);
		starView = (StarWidget) findViewById(R.id.star);
		imageView = (ImageView) findViewById(R.id.image);
		textView = (TextView) findViewById(R.id.text);

		setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.big_lamp));
		// The first child stays invisible until slideIn starts, so nothing shows while the height
		// animates open.
		getChildAt(0).setVisibility(INVISIBLE);
	}

	public String getText() {
		return textView.getText().toString();
	}

	public void setText(String text) {
		// Leading and trailing whitespace is dropped before display, so getText returns the
		// trimmed text.
		textView.setText(text.trim());
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
		starView.setColor(color);
	}

	public void setImage(File file) {
		// A null file changes nothing. Otherwise the star is hidden in favour of the image that
		// UIL loads, and nothing in this class switches back.
		if (file != null) {
			UIL.display(file.getAbsolutePath(), imageView);
			starView.setVisibility(INVISIBLE);
			imageView.setVisibility(View.VISIBLE);
		}
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		starView.setImageBitmap(bitmap);
	}

	public ValueAnimator slideIn() {
		final View subroot = this.getChildAt(0);
		// Moves from the full display width to 0, so the content starts just past the right edge.
		// Visibility is turned on at the start so the hidden child can be seen while it moves in.
		ObjectAnimator oa = ObjectAnimator.ofFloat(subroot, "translationX", ImageUtils.getDisplayMetrics().widthPixels, 0).setDuration(500L);
		oa.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(final Animator animation) {
				subroot.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(final Animator animation) {
			}

			@Override
			public void onAnimationCancel(final Animator animation) {
			}

			@Override
			public void onAnimationRepeat(final Animator animation) {
			}

		});
		return oa;
	}

	public ValueAnimator slideOut() {
		final View subroot = this.getChildAt(0);

		// Given one value, ObjectAnimator runs from the current translationX to the display width.
		// Hiding the child at the end leaves it invisible until the next slideIn.
		ObjectAnimator oa = ObjectAnimator.ofFloat(subroot, "translationX", ImageUtils.getDisplayMetrics().widthPixels).setDuration(500L);
		oa.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(final Animator animation) {
			}

			@Override
			public void onAnimationEnd(final Animator animation) {
				subroot.setVisibility(INVISIBLE);
			}

			@Override
			public void onAnimationCancel(final Animator animation) {
			}

			@Override
			public void onAnimationRepeat(final Animator animation) {
			}
		});
		return oa;
	}

	public void animatein() {
		ValueAnimator va = AnimationUtils.AnimateViewHeight(this, 0, ImageUtils.dp2px(70), 500L);
		ValueAnimator vs = slideIn();
		AnimatorSet s = new AnimatorSet();
		// The height opens to 70dp first, and only then does the content slide in.
		s.playSequentially(va, vs);
		s.start();
	}

	public void animateout() {
		ValueAnimator vs = slideOut();
		ValueAnimator va = AnimationUtils.AnimateViewHeight(this, ImageUtils.dp2px(70), 0, 500L);
		AnimatorSet s = new AnimatorSet();
		// Runs in the reverse order of animatein: the content leaves first, then the height closes
		// to 0.
		s.playSequentially(vs, va);
		s.start();
	}

	public void animateInAndOut(int delay) {
		AnimatorSet s = new AnimatorSet();
		ValueAnimator openHeight = AnimationUtils.AnimateViewHeight(this, 0, ImageUtils.dp2px(70), 500L);
		ValueAnimator slideInAnimator = slideIn();
		ValueAnimator slideOutAnimator = slideOut();
		ValueAnimator closeHeight = AnimationUtils.AnimateViewHeight(this, ImageUtils.dp2px(70), 0, 500L);


		s.playSequentially(openHeight,slideInAnimator);
		// The slide-out starts delay ms after the set starts, not after the slide-in ends. The
		// height opening and the slide-in each take 500 ms, so only a delay above 1000 ms lets
		// both finish before the slide-out begins.
		s.play(slideOutAnimator).after(delay);
		// The height closes only after the slide-out has ended.
		s.play(closeHeight).after(slideOutAnimator);

		s.start();
	}

}
