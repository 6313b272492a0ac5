/*
 * Builds an in-app message view from an InAppMessage model: inflateLayout inflates a layout
 * resource and, for the background, image, close button, two texts and two buttons, either styles
 * the matching view or hides it when the model part is null. The styling methods share the message
 * and dialog fields, and every click listener they attach is an ActionClickListener carrying the
 * part's action, the message and the dialog. Remote images for the background, image and buttons
 * are loaded inside Runnables posted to the target view. Each one downloads through ImageCache
 * using the package name and message.cid, decodes into a BorderedBitmapDrawable and sets it,
 * logging any failure under the "MKTO" tag. toRelativeRule and applyCornerRadius are small helpers
 * for close-button alignment and button corners.
 */
package inapp.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorderia.R;
import com.dorderia.errors.MktoException;
import com.dorderia.inapp.models.InAppBackground;
import com.dorderia.inapp.models.InAppButton;
import com.dorderia.inapp.models.InAppCloseButton;
import com.dorderia.inapp.models.InAppImage;
import com.dorderia.inapp.models.InAppMessage;
import com.dorderia.inapp.models.InAppText;
import com.dorderia.inapp.views.CloseButton;
import com.dorderia.inapp.views.ScalableImageView;

import data.ImageCache;
import data.SdkUtils;
import inapp.dialog.ActionClickListener;
import inapp.dialog.InAppMessageDialog;
import inapp.dialog.LayoutTypeIndex;
import drawable.BorderedBitmapDrawable;

import java.io.File;

/**
 * Helper class which performs common rendering functions
 * such as rendering text and images from their respective
 * model objects.
 */
public abstract class BaseInAppRenderer {

    /**
     * Not final; the posted image Runnables read it when they run, for the package name that keys
     * ImageCache and for the gradient colour resources.
     */
    public Context context;
    /**
     * Model read by every styling method; inflateLayout decides from its null parts which views to
     * hide.
     */
    public final InAppMessage message;
    /**
     * Passed into each ActionClickListener so clicks on any part reach this dialog.
     */
    public final InAppMessageDialog dialog;

    /**
     * The dialog receives every action click created by this renderer.
     */
    public BaseInAppRenderer(Context context, InAppMessageDialog dialog, InAppMessage message) {
        // Stores references only; nothing is rendered until inflateLayout is called.
        this.context = context;
        this.message = message;
        this.dialog = dialog;
    }

    /**
     * Handles background styling
     *
     * @param dialogView the dialog view that contains the background layout.
     */
    public final void styleBackground(final View dialogView) {
        // The layout must contain a view with this id, or the calls below fail on null.
        final View layoutBackground = dialogView.findViewById(R.id.layout_background);

        // inflateLayout calls this method only when message.background is non-null, so no null
        // check is made here.
        final InAppBackground backgroundModel = message.background;

        // apply background color
        if (!TextUtils.isEmpty(backgroundModel.color)) {
            // A colour is needed before any stroke or radius is applied, so an image-only
            // background gets no rounded border from this branch.
            final GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor(Color.parseColor(backgroundModel.color));
            // Radius is given in dp and converted to pixels; the stroke on the next line passes
            // borderWidth without conversion.
            gradientDrawable.setCornerRadius(SdkUtils.dpToPx(backgroundModel.radius));
            // Color.parseColor throws IllegalArgumentException on an unparseable string, and
            // borderColor must be set whenever color is.
            gradientDrawable.setStroke(backgroundModel.borderWidth, Color.parseColor(backgroundModel.borderColor));

            // setBackground exists only from API 16; older devices use the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                layoutBackground.setBackground(gradientDrawable);
            else
                layoutBackground.setBackgroundDrawable(gradientDrawable);

            // set layout margins in relation to the border width
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layoutBackground.getLayoutParams();
            // Insetting the background by the border width on every side keeps the stroke inside
            // the parent.
            int border = backgroundModel.borderWidth;
            lp.setMargins(border, border, border, border);
        }

        // override background with an image if set
        if (!TextUtils.isEmpty(backgroundModel.imageUri)) {
            // Posting defers the download and decode until the view's message queue runs it, after
            // the colour background above is already in place.
            layoutBackground.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Drawable drawable = null;
                        // The download is keyed by the image URI and the message's cid; a null or
                        // missing file leaves drawable null.
                        File image = ImageCache.getInstance(context.getPackageName()).download(backgroundModel.imageUri, message.cid);
                        // Both checks matter: download may return null, or a File whose path was
                        // never written.
                        if (image != null && image.exists()) {
                            Bitmap bmp = BitmapFactory.decodeFile(image.getAbsolutePath());
                            if (bmp != null) {
                                BorderedBitmapDrawable bmpDrawable = new BorderedBitmapDrawable(bmp);
                                // Background images are always center-cropped; applyScaleType runs
                                // only when the drawable's default differs, to avoid redundant
                                // work.
                                ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
                                if (bmpDrawable.scaleType != scaleType) {
                                    bmpDrawable.scaleType = scaleType;
                                    bmpDrawable.applyScaleType();
                                }
                                // Here the border width and radius are converted from dp, so a 2
                                // dp border on a density-2 screen strokes 4 px.
                                bmpDrawable.setBorderColor(Color.parseColor(backgroundModel.borderColor));
                                float strokeWidth = SdkUtils.dpToPx(backgroundModel.borderWidth);
                                bmpDrawable.borderWidth = strokeWidth;
                                bmpDrawable.borderPaint.setStrokeWidth(strokeWidth);
                                bmpDrawable.setCornerRadius(SdkUtils.dpToPx(backgroundModel.radius));
                                drawable = bmpDrawable;
                            }
                        }

                        // If decoding failed, drawable stays null and the colour background set
                        // earlier remains.
                        if (drawable != null)
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                layoutBackground.setBackground(drawable);
                            else
                                layoutBackground.setBackgroundDrawable(drawable);

                    } catch (Exception e) {
                        // Any failure is logged and swallowed, so a bad image never stops the
                        // dialog from showing.
                        Log.e("MKTO", e.getLocalizedMessage());
                    } catch (MktoException e) {
                        Log.e("MKTO", e.getMessage());
                    }
                }
            });
        }

        // Listener is attached even when no colour or image was applied.
        if (backgroundModel.link != null)
            layoutBackground.setOnClickListener(new ActionClickListener(backgroundModel.link, message, dialog));
    }

    /**
     * Handles image styling
     *
     * @param dialogView the dialog view that contains the image layout.
     */
    public final void populateImage(final View dialogView) {
        // ImageView or ScalableImageView; the scale branch below depends on which one the layout
        // declares.
        final ImageView layoutImage = dialogView.findViewById(R.id.layout_image);
        final InAppImage image = message.image;
        // Starts at zero so a message without a background adds no border offset to the image
        // margins.
        int borderWidth = 0;
        if (message.background != null)
            borderWidth = (int) SdkUtils.dpToPx(message.background.borderWidth);

        // set image margins, including the background border
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) layoutImage.getLayoutParams();
        // Each term is truncated to int separately: with borderWidth 2 dp, margin 8 dp and density
        // 1.5, this gives 3 + 12 = 15 px.
        int margin = borderWidth + (int) SdkUtils.dpToPx(image.margin);
        // Bottom margin is zero, so the image sits directly on whatever follows it.
        lp.setMargins(margin, margin, margin, 0);
        layoutImage.setLayoutParams(lp);

        // clear the image view background
        layoutImage.setBackgroundColor(Color.TRANSPARENT);

        // Only a ScalableImageView can take the model's own scale type; a plain ImageView, or a
        // null scaleType, falls back to CENTER_CROP.
        if (image.scaleType != null) {
            if (layoutImage instanceof ScalableImageView) {
                ((ScalableImageView) layoutImage).setScale(image.scaleType);
            } else {
                layoutImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        } else {
            layoutImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        // The view's scale type is set now, while the drawable arrives later when the posted
        // Runnable runs.
        layoutImage.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Drawable drawable = null;
                    File img = ImageCache.getInstance(context.getPackageName()).download(image.uri, message.cid);
                    if (img != null && img.exists()) {
                        Bitmap bmp = BitmapFactory.decodeFile(img.getAbsolutePath());
                        if (bmp != null) {
                            // The drawable itself is always center-cropped, whatever scale type
                            // was set on the view above.
                            BorderedBitmapDrawable bmpDrawable = new BorderedBitmapDrawable(bmp);
                            ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
                            if (bmpDrawable.scaleType != scaleType) {
                                bmpDrawable.scaleType = scaleType;
                                bmpDrawable.applyScaleType();
                            }
                            bmpDrawable.setBorderColor(Color.parseColor(image.borderColor));
                            // borderWidth and radius are used as stored in the model, with no dp
                            // conversion.
                            float strokeWidth = image.borderWidth;
                            bmpDrawable.borderWidth = strokeWidth;
                            bmpDrawable.borderPaint.setStrokeWidth(strokeWidth);
                            bmpDrawable.setCornerRadius(image.radius);
                            drawable = bmpDrawable;
                        }
                        // Runs whenever the file exists, so a decode failure sets a null drawable
                        // and clears the view.
                        layoutImage.setImageDrawable(drawable);
                    }
                } catch (Exception e) {
                    Log.e("MKTO", e.getMessage());
                } catch (MktoException e) {
                    Log.e("MKTO", e.getMessage());
                }
            }
        });

        // Without an action the image is not clickable.
        if (image.action != null)
            layoutImage.setOnClickListener(new ActionClickListener(image.action, message, dialog));
    }

    /**
     * Configures the alignment of the close button
     *
     * @param dialogView the dialog view that contains the close button.
     */
    public final void setupCloseButton(View dialogView) {
        // Must be present in the layout; inflateLayout calls this only when message.closeButton is
        // non-null.
        final CloseButton closeButton = dialogView.findViewById(R.id.layout_close_button);
        final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();

        // Layout types 1 to 3 combined with STYLE5 align the button to the content view instead of
        // the parent.
        final int messageLayout = message.layoutType;
        final String layoutAlignment = message.closeButton.layoutAlignment;
        final InAppCloseButton.ButtonStyle closeButtonStyle = message.closeButton.style;

        // Any alignment other than "start" (case-insensitive) counts as end.
        if ((messageLayout == 1 ||
                messageLayout == 2 ||
                messageLayout == 3) && closeButtonStyle == InAppCloseButton.ButtonStyle.STYLE5) {

            // detach from the parent relative layout to allow alignment beside the content layout instead
            if (layoutAlignment.equalsIgnoreCase("start")) {
                // Aligns the button's start and top edges with layout_content, so it overlaps the
                // content's corner instead of the dialog's.
                lp.addRule(toRelativeRule(RelativeLayout.ALIGN_LEFT), R.id.layout_content);
                lp.addRule(RelativeLayout.ALIGN_TOP, R.id.layout_content);
            } else {
                lp.addRule(toRelativeRule(RelativeLayout.ALIGN_RIGHT), R.id.layout_content);
                lp.addRule(RelativeLayout.ALIGN_TOP, R.id.layout_content);
            }

            // Margins from the XML are cleared so the button sits exactly on the content edge.
            lp.setMargins(0, 0, 0, 0);

            // Start and end margins exist only from API 17 and are cleared separately from left
            // and right.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                lp.setMarginEnd(0);
                lp.setMarginStart(0);
            }
        } else {

            // default behaviour is to align to the top of the parent
            if (layoutAlignment.equalsIgnoreCase("start")) {
                // Default path: pins the button to the top corner of the parent on the chosen
                // side.
                lp.addRule(toRelativeRule(RelativeLayout.ALIGN_PARENT_LEFT));
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else {
                lp.addRule(toRelativeRule(RelativeLayout.ALIGN_PARENT_RIGHT));
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }
        }

        // Reassigning the params makes the added rules take effect on the next layout pass.
        closeButton.setLayoutParams(lp);
        // Style and tint are applied on both alignment paths.
        closeButton.setStyle(message.closeButton.style);
        closeButton.setTint(Color.parseColor(message.closeButton.color));
        closeButton.setOnClickListener(new ActionClickListener(message.closeButton.action, message, dialog));
    }

    /**
     * Updates {@link GradientDrawable} corner radius for
     * the buttons according to their style.
     *
     * @param drawable the drawable to apply corner radius to
     * @param button   the button model which contains the style
     */
    public final void applyCornerRadius(GradientDrawable drawable, InAppButton button) {
        // Index 0 gives square corners, 1 gives 8 dp and 2 gives 28 dp; any other index leaves the
        // drawable's radius unchanged.
        switch (LayoutTypeIndex.ordinal(button.style)) {
            case 0:
                // apply 0 corner radius
                drawable.setCornerRadius(SdkUtils.dpToPx(0));
                break;

            case 1:
                drawable.setCornerRadius(SdkUtils.dpToPx(8));
                break;

            case 2:
                // apply 28 corner radius
                drawable.setCornerRadius(SdkUtils.dpToPx(28));
                break;
        }
    }

    /**
     * Converts {@link RelativeLayout} absolute rules
     * to their relative counterparts
     *
     * @param rule the absolute rule
     * @return the new relative rule
     */
    public final int toRelativeRule(int rule) {
        // Below KitKat the absolute rule is returned unchanged; from KitKat on, the left/right
        // rules map to start/end forms.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return rule;
        switch (rule) {
            // For example, ALIGN_PARENT_RIGHT becomes ALIGN_PARENT_END, which places the view on
            // the left in a right-to-left layout.
            case RelativeLayout.ALIGN_PARENT_RIGHT:
                return RelativeLayout.ALIGN_PARENT_END;

            case RelativeLayout.ALIGN_PARENT_LEFT:
                return RelativeLayout.ALIGN_PARENT_START;

            case RelativeLayout.ALIGN_LEFT:
                return RelativeLayout.ALIGN_START;

            case RelativeLayout.ALIGN_RIGHT:
                return RelativeLayout.ALIGN_END;
        }
        // Rules with no relative counterpart, such as ALIGN_PARENT_TOP, pass through as given.
        return rule;
    }

    /**
     * Handles text styling
     *
     * @param model the in-app text model
     * @param text  the textView to apply to
     */
    public final void styleText(InAppText model, TextView text) {
        // apply gravity
        if (model.alignment.equalsIgnoreCase("start")) {
            // "start" and "end" map to absolute LEFT and RIGHT; an unrecognised alignment falls
            // back to CENTER.
            text.setGravity(Gravity.LEFT);

        } else if (model.alignment.equalsIgnoreCase("center")) {
            text.setGravity(Gravity.CENTER);

        } else if (model.alignment.equalsIgnoreCase("end")) {
            text.setGravity(Gravity.RIGHT);

        } else {
            text.setGravity(Gravity.CENTER);
        }

        // underline and bold styles
        SpannableString str = new SpannableString(model.text);
        // Spans cover the whole string and can stack, so underline, bold and italic may all apply
        // together.
        if (model.underline)
            str.setSpan(new UnderlineSpan(), 0, str.length(), 0);
        if (model.bold)
            str.setSpan(new StyleSpan(Typeface.BOLD), 0, str.length(), 0);
        // italic
        if (model.italic)
            str.setSpan(new StyleSpan(Typeface.ITALIC), 0, str.length(), 0);

        // The spanned string must be set as a whole so the spans render.
        text.setText(str);

        // set text size
        text.setTextSize(model.size);
        // Larger text gets fewer lines: size 36 allows 1 line, 24 allows 2, and 20 or below allows
        // 3.
        int maxLines;
        if (model.size > 30) {
            maxLines = 1;
        } else if (model.size > 20) {
            maxLines = 2;
        } else {
            maxLines = 3;
        }
        text.setMaxLines(maxLines);
        // Color.parseColor throws on an unparseable colour, which would stop the view from being
        // built.
        text.setTextColor(Color.parseColor(model.color));

        // Text becomes clickable only when it has an action.
        if (model.action != null)
            text.setOnClickListener(new ActionClickListener(model.action, message, dialog));
    }

    /**
     * Handles button styling
     *
     * @param model  the in-app button model
     * @param button the button to apply to
     */
    public final void styleButton(final InAppButton model, final Button button) {
        // Same span handling as styleText, without alignment or line limits.
        SpannableString str = new SpannableString(model.text);
        if (model.underline)
            str.setSpan(new UnderlineSpan(), 0, str.length(), 0);
        if (model.bold)
            str.setSpan(new StyleSpan(Typeface.BOLD), 0, str.length(), 0);
        if (model.italic)
            str.setSpan(new StyleSpan(Typeface.ITALIC), 0, str.length(), 0);

        button.setText(str);
        button.setTextSize(model.textSize);
        button.setTextColor(Color.parseColor(model.textColor));
        // Attached unconditionally, so the button always routes to the dialog even when
        // model.action is null.
        button.setOnClickListener(new ActionClickListener(model.action, message, dialog));

        // apply backgrounds
        if (model.uri != null) {
            // With an image URI, no colour, border, gradient or corner radius is applied; the
            // bitmap alone becomes the background once loaded.
            button.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        File buttonImg = ImageCache.getInstance(context.getPackageName()).download(model.uri, message.cid);
                        if (buttonImg != null && buttonImg.exists()) {
                            Bitmap bmp = BitmapFactory.decodeFile(buttonImg.getAbsolutePath());
                            if (bmp != null) {
                                // No scale type, border or radius is set, so the drawable's
                                // defaults are used.
                                BorderedBitmapDrawable bmpDrawable = new BorderedBitmapDrawable(bmp);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                    button.setBackground(bmpDrawable);
                                else
                                    button.setBackgroundDrawable(bmpDrawable);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("MKTO", e.getMessage());
                    } catch (MktoException e) {
                        Log.e("MKTO", e.getMessage());
                    }
                }
            });

        } else {
            // button LayerDrawable
            Drawable buttonImage = null;

            // button background
            GradientDrawable buttonBackground = new GradientDrawable();
            // Solid colour layer; a border adds a fixed 2 px white stroke.
            buttonBackground.setColor(Color.parseColor(model.color));
            if (model.border)
                buttonBackground.setStroke(2, Color.WHITE);
            // The radius follows the index from the button style, as in applyCornerRadius.
            applyCornerRadius(buttonBackground, model);

            // button gradient
            if (model.gradient) {
                // Both gradient colours come from resources rather than the model, so every
                // gradient button shares them.
                final int colors[] = new int[]{context.getResources().getColor(R.color.gradient_start), context.getResources().getColor(R.color.gradient_end)};
                GradientDrawable buttonGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                buttonGradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                applyCornerRadius(buttonGradient, model);
                // LayerDrawable draws in array order, so the gradient is painted over the solid
                // colour and shares its corner radius.
                buttonImage = new LayerDrawable(new Drawable[]{buttonBackground, buttonGradient});
            } else {
                buttonImage = new LayerDrawable(new Drawable[]{buttonBackground});
            }

            // Applied immediately, unlike the image path, which waits for the posted Runnable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                button.setBackground(buttonImage);
            else
                button.setBackgroundDrawable(buttonImage);
        }
    }

    /**
     * Inflates the layout and styles each part the message holds; the views of parts it lacks are
     * hidden.
     */
    public final View inflateLayout(LayoutInflater inflater, int layout) {
        // With a null root, the layout's root layout_* attributes are not applied until the caller
        // attaches the view.
        final View view = inflater.inflate(layout, null);
        // Background styling runs first so its border width is set before populateImage reads it.
        if (message.background != null)
            styleBackground(view);
        // The image view may be absent from some layouts, so it is hidden only when found.
        final View image = view.findViewById(R.id.layout_image);
        if (message.image != null)
            populateImage(view);
        else if (image != null)
            image.setVisibility(View.GONE);
        // Unlike the image, the close-button view is assumed to exist in every layout passed here.
        if (message.closeButton != null)
            setupCloseButton(view);
        else
            view.findViewById(R.id.layout_close_button).setVisibility(View.GONE);

        // texts and textIds pair by index: element 0 is primary, element 1 is secondary.
        final InAppText[] texts = {message.primaryText, message.secondaryText};
        final int[] textIds = {R.id.layout_primary_text, R.id.layout_secondary_text};
        for (int i = 0; i < texts.length; i++) {
            final TextView textView = view.findViewById(textIds[i]);
            // A layout without this text view is skipped rather than treated as an error.
            if (textView == null)
                continue;
            if (texts[i] != null)
                styleText(texts[i], textView);
            else
                textView.setVisibility(View.GONE);
        }

        // Same index pairing and skipping rules as the text loop, applied to the two buttons.
        final InAppButton[] buttons = {message.primaryButton, message.secondaryButton};
        final int[] buttonIds = {R.id.layout_primary_button, R.id.layout_secondary_button};
        for (int i = 0; i < buttons.length; i++) {
            final Button button = view.findViewById(buttonIds[i]);
            if (button == null)
                continue;
            if (buttons[i] != null)
                styleButton(buttons[i], button);
            else
                button.setVisibility(View.GONE);
        }
        // Remote images may still be loading when the view is returned, because their Runnables
        // run later.
        return view;
    }
}
