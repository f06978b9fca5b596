/*
 * Binds the imgprocess layout: its LinearLayout root plus nineteen required descendant views,
 * namely three SeekBars, one EditText, one ImageView, three LinearLayout containers and eleven
 * TextViews. inflate builds the tree from the layout resource and delegates to bind. bind resolves
 * each id through ViewBindings.findChildViewById and throws NullPointerException naming the first
 * id it cannot find. The resulting object holds references only and never reads or changes the
 * views it exposes.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drasanix.zhizidoc.R;

public final class ImgprocessBinding implements ViewBinding {
  /**
   * Cast from the view given to bind, so the layout's root element must be a LinearLayout or a
   * subclass of it.
   */
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final TextView analyzeStruct;

  @NonNull
  public final SeekBar brightSel;

  @NonNull
  public final TextView btnCompress;

  /**
   * A LinearLayout found among the root's descendants, so it is a different object from rootView
   * even though both have the same type.
   */
  @NonNull
  public final LinearLayout btns;

  @NonNull
  public final SeekBar contrastSel;

  @NonNull
  public final TextView doOcr;

  /**
   * Bound from R.id.filterbtn, which is all lower case unlike the field name.
   */
  @NonNull
  public final TextView filterBtn;

  @NonNull
  public final ImageView image1;

  /**
   * Bound from R.id.imgprc_tools; underscores in ids turn into camel case in field names, as
   * ocr_tools does for ocrTools.
   */
  @NonNull
  public final LinearLayout imgprcTools;

  @NonNull
  public final TextView markText;

  @NonNull
  public final TextView navi;

  /**
   * Exposes the EditText widget itself, not its text; nothing in this class parses, validates or
   * limits what the user enters.
   */
  @NonNull
  public final EditText ocrSideLen;

  @NonNull
  public final LinearLayout ocrTools;

  @NonNull
  public final TextView quadCrop;

  @NonNull
  public final TextView resetBtn;

  @NonNull
  public final TextView rotate;

  @NonNull
  public final TextView selImg;

  @NonNull
  public final SeekBar thresSel;

  @NonNull
  public final TextView tip;

  /**
   * Parameters follow the alphabetical order of the ids after the root, and bind passes them in
   * that same order. Several neighbours share a type (SeekBars, TextViews), so a misordered
   * argument would compile and silently swap two views.
   */
  public ImgprocessBinding(@NonNull LinearLayout rootView, @NonNull TextView analyzeStruct,
      @NonNull SeekBar brightSel, @NonNull TextView btnCompress, @NonNull LinearLayout btns,
      @NonNull SeekBar contrastSel, @NonNull TextView doOcr, @NonNull TextView filterBtn,
      @NonNull ImageView image1, @NonNull LinearLayout imgprcTools, @NonNull TextView markText,
      @NonNull TextView navi, @NonNull EditText ocrSideLen, @NonNull LinearLayout ocrTools,
      @NonNull TextView quadCrop, @NonNull TextView resetBtn, @NonNull TextView rotate,
      @NonNull TextView selImg, @NonNull SeekBar thresSel, @NonNull TextView tip) {
    this.rootView = rootView;
    this.analyzeStruct = analyzeStruct;
    this.brightSel = brightSel;
    this.btnCompress = btnCompress;
    this.btns = btns;
    this.contrastSel = contrastSel;
    this.doOcr = doOcr;
    this.filterBtn = filterBtn;
    this.image1 = image1;
    this.imgprcTools = imgprcTools;
    this.markText = markText;
    this.navi = navi;
    this.ocrSideLen = ocrSideLen;
    this.ocrTools = ocrTools;
    this.quadCrop = quadCrop;
    this.resetBtn = resetBtn;
    this.rotate = rotate;
    this.selImg = selImg;
    this.thresSel = thresSel;
    this.tip = tip;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same instance given to the constructor, typed as LinearLayout instead of
    // ViewBinding's plain View.
    return rootView;
  }

  @NonNull
  public static ImgprocessBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as passing a null parent and false: the root gets no layout parameters from a parent
    // and is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ImgprocessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false keeps root as the layout's own LinearLayout rather than the parent,
    // which the cast in bind relies on; the parent still supplies layout parameters.
    View root = inflater.inflate(R.layout.imgprocess, parent, false);
    // attachToParent true requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImgprocessBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id kept for the error message.
    int id;
    // Each of the nineteen lookups must succeed before the next runs. If, for example, tip were
    // the only view missing, all eighteen earlier lookups would still run before the break.
    missingId: {
      id = R.id.analyzeStruct;
      TextView analyzeStruct = ViewBindings.findChildViewById(rootView, id);
      if (analyzeStruct == null) {
        break missingId;
      }

      id = R.id.brightSel;
      SeekBar brightSel = ViewBindings.findChildViewById(rootView, id);
      if (brightSel == null) {
        break missingId;
      }

      id = R.id.btnCompress;
      TextView btnCompress = ViewBindings.findChildViewById(rootView, id);
      if (btnCompress == null) {
        break missingId;
      }

      id = R.id.btns;
      LinearLayout btns = ViewBindings.findChildViewById(rootView, id);
      if (btns == null) {
        break missingId;
      }

      id = R.id.contrastSel;
      SeekBar contrastSel = ViewBindings.findChildViewById(rootView, id);
      if (contrastSel == null) {
        break missingId;
      }

      id = R.id.doOcr;
      TextView doOcr = ViewBindings.findChildViewById(rootView, id);
      if (doOcr == null) {
        break missingId;
      }

      id = R.id.filterbtn;
      TextView filterBtn = ViewBindings.findChildViewById(rootView, id);
      if (filterBtn == null) {
        break missingId;
      }

      id = R.id.image1;
      ImageView image1 = ViewBindings.findChildViewById(rootView, id);
      if (image1 == null) {
        break missingId;
      }

      id = R.id.imgprc_tools;
      LinearLayout imgprcTools = ViewBindings.findChildViewById(rootView, id);
      if (imgprcTools == null) {
        break missingId;
      }

      id = R.id.markText;
      TextView markText = ViewBindings.findChildViewById(rootView, id);
      if (markText == null) {
        break missingId;
      }

      id = R.id.navi;
      TextView navi = ViewBindings.findChildViewById(rootView, id);
      if (navi == null) {
        break missingId;
      }

      id = R.id.ocrSideLen;
      EditText ocrSideLen = ViewBindings.findChildViewById(rootView, id);
      if (ocrSideLen == null) {
        break missingId;
      }

      id = R.id.ocr_tools;
      LinearLayout ocrTools = ViewBindings.findChildViewById(rootView, id);
      if (ocrTools == null) {
        break missingId;
      }

      id = R.id.quadCrop;
      TextView quadCrop = ViewBindings.findChildViewById(rootView, id);
      if (quadCrop == null) {
        break missingId;
      }

      id = R.id.resetBtn;
      TextView resetBtn = ViewBindings.findChildViewById(rootView, id);
      if (resetBtn == null) {
        break missingId;
      }

      id = R.id.rotate;
      TextView rotate = ViewBindings.findChildViewById(rootView, id);
      if (rotate == null) {
        break missingId;
      }

      id = R.id.selImg;
      TextView selImg = ViewBindings.findChildViewById(rootView, id);
      if (selImg == null) {
        break missingId;
      }

      id = R.id.thresSel;
      SeekBar thresSel = ViewBindings.findChildViewById(rootView, id);
      if (thresSel == null) {
        break missingId;
      }

      id = R.id.tip;
      TextView tip = ViewBindings.findChildViewById(rootView, id);
      if (tip == null) {
        break missingId;
      }

      // Reached only when every lookup found its view. The cast comes after the lookups, so a
      // layout that both lacks a view and has the wrong root type reports the missing id first.
      return new ImgprocessBinding((LinearLayout) rootView, analyzeStruct, brightSel, btnCompress,
          btns, contrastSel, doOcr, filterBtn, image1, imgprcTools, markText, navi, ocrSideLen,
          ocrTools, quadCrop, resetBtn, rotate, selImg, thresSel, tip);
    }
    // id still holds the failing lookup's value. If thresSel were missing, the message would end
    // with the full resource name of R.id.thresSel, in the form package:id/thresSel.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
