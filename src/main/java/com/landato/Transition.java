/*
 * Plays a two-phase transition on a view: an outgoing animation, then a content swap, then the
 * matching incoming animation. A Transition instance holds a view, a transition code and the swap
 * callback, and as a Runnable it can be handed off and run later. animate builds the outgoing
 * animation through createAnimation, and its end listener runs the swap and starts the incoming
 * one on the same view. With no transition, the swap runs at once.
 */
package com.landato;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import java.util.Random;

public class Transition implements Runnable {

	/**
	 * Shared by every createAnimation call that has to resolve the random code.
	 */
	static Random rnd = new Random();
	boolean stageA=true;
	boolean transiting=true;
	View view;
	int action; 
	Runnable contentChange;

	public Transition(View view, int action, Runnable cc) {
		this.view=view;
		this.action=action;
		this.contentChange=cc;
	}

	@Override
	public void run() {
		// Passes the stored fields unchanged to animate.
		animate(view, action, contentChange);
	}

	public static void animate(final View imageView, final int transition, final Runnable postContent) { //-1=none, 0=fade, 1=vertical slide, 3/4=scale, 5=random, others=horizontal slide

		if(transition!=Settings.NO_TRANSITION) {
			Animation anim = createAnimation(transition, false);
	
			anim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// The swap runs only after the outgoing animation ends, so the new content is
					// what animates in.
					postContent.run();
					Animation anim = createAnimation(transition, true);
					imageView.startAnimation(anim);
				}
			});
			
			imageView.startAnimation(anim);
		} else {
			postContent.run();
		}
	}

	public static Animation createAnimation(int transition, boolean comingIn) {
		Animation anim;
		// The random code becomes nextInt(n)+1, that is 1..n; with n = 5 it picks from 1 to 5. It
		// is resolved separately for the outgoing and the incoming halves, so the two can differ.
		switch (transition==Settings.RANDOM_TRANSITION ? rnd.nextInt(Settings.NUM_TRANSITIONS)+1: transition) {
		case Settings.FADE_TRANSITION:
			if(comingIn)
				anim = new AlphaAnimation(0, 1);
			else
				anim = new AlphaAnimation(1, 0);
			break;
		case Settings.VERTICAL_SLIDE_TRANSITION:
			// Coming in, Y moves from one parent height below to rest; going out, it moves from
			// rest down one height.
			if(comingIn)
				anim = new TranslateAnimation(
						Animation.RELATIVE_TO_PARENT, 0.0f,
						Animation.RELATIVE_TO_PARENT, 0.0f,
						Animation.RELATIVE_TO_PARENT, 1.0f,
						Animation.RELATIVE_TO_PARENT, 0.0f);
			else
				anim = new TranslateAnimation(
						Animation.RELATIVE_TO_PARENT, 0.0f,
						Animation.RELATIVE_TO_PARENT, 0.0f,
						Animation.RELATIVE_TO_PARENT, 0.0f,
						Animation.RELATIVE_TO_PARENT, 1.0f);
			break;
		case Settings.VERTICAL_SHRINK_TRANSITION:
			// The four-argument ScaleAnimation pivots at the top-left corner, so the height grows
			// or shrinks from the top edge.
			if(comingIn)
				anim = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f);
			else
				anim = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f);
			break;
		case Settings.HORIZONTAL_SHRINK_TRANSITION:
			if(comingIn)
				anim = new ScaleAnimation(0.0f, 1.0f, 1.0f, 1.0f);
			else
				anim = new ScaleAnimation(1.0f, 0.0f, 1.0f, 1.0f);
			break;
		case Settings.HORIZONTAL_SLIDE_TRANSITION:
		// Any code not matched above ends up here as a horizontal slide, entering from the right
		// and leaving to the right.
		default:
			if(comingIn)
				anim = new TranslateAnimation(
						Animation.RELATIVE_TO_PARENT, 1.0f,
						Animation.RELATIVE_TO_PARENT, 0.0f,
						Animation.RELATIVE_TO_PARENT, 0.0f,
						Animation.RELATIVE_TO_PARENT, 0.0f);
			else
				anim = new TranslateAnimation(
						Animation.RELATIVE_TO_PARENT, 0.0f,
						Animation.RELATIVE_TO_PARENT, 1.0f,
						Animation.RELATIVE_TO_PARENT, 0.0f,
						Animation.RELATIVE_TO_PARENT, 0.0f);
			break;
		}
		// Each half lasts 700 ms, so a full transition takes about 1.4 s at a constant speed.
		anim.setDuration(700);
		anim.setInterpolator(new LinearInterpolator());
		anim.setRepeatCount(0);
		return anim;
	}
}
