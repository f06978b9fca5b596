/*
 * Binds the activity_main layout, whose root is a ConstraintLayout, to thirty-four required
 * descendant views: fifteen Buttons, eight TextViews, seven LinearLayoutCompat groups, three
 * EditText inputs and one ImageView. inflate creates the tree from the layout resource and hands
 * its root to bind. bind finds every view by id, stops at the first missing one and throws with
 * that id's resource name; otherwise it passes the root and all views to the constructor. The
 * object keeps these references unchanged for its lifetime and exposes the root through getRoot.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drasanix.zhizidoc.R;

public final class MainActivityBinding implements ViewBinding {
  /**
   * bind casts the given view to ConstraintLayout, so the layout's root element must be that class
   * or a subclass.
   */
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * One of seven LinearLayoutCompat groups, which come from androidx.appcompat rather than
   * android.widget. The layout must declare that class (or a subclass) under this id, or the typed
   * assignment in bind throws ClassCastException.
   */
  @NonNull
  public final LinearLayoutCompat boxBtnsPdfbox;

  /**
   * The Button fields are android.widget.Button; a layout element of an unrelated class under one
   * of their ids breaks the typed assignment in bind in the same way.
   */
  @NonNull
  public final Button cancelDfsTask;

  @NonNull
  public final LinearLayoutCompat commons;

  @NonNull
  public final LinearLayoutCompat cpsBtns;

  /**
   * One of three EditText inputs. The binding stores the widget rather than its text, so the
   * current content has to be read from the widget whenever it is needed.
   */
  @NonNull
  public final EditText cpsLevel;

  /**
   * This class never sets the text of any TextView, so each one shows what the layout declares
   * until other code changes it.
   */
  @NonNull
  public final TextView curFilePath;

  @NonNull
  public final LinearLayoutCompat dfsBtns;

  @NonNull
  public final EditText dfsCloudPath;

  @NonNull
  public final TextView dfsStatus;

  @NonNull
  public final Button doDownload;

  @NonNull
  public final Button doUpload;

  @NonNull
  public final EditText localType;

  @NonNull
  public final LinearLayoutCompat mainPages;

  @NonNull
  public final TextView mainTitle;

  @NonNull
  public final Button openUniapp;

  @NonNull
  public final LinearLayoutCompat otherBtns;

  @NonNull
  public final Button pdf2imgs;

  @NonNull
  public final Button pdfother;

  @NonNull
  public final Button previewLocal;

  @NonNull
  public final Button previewWeb;

  @NonNull
  public final LinearLayoutCompat printBtns;

  @NonNull
  public final Button selectFile;

  @NonNull
  public final Button shareCompressed;

  @NonNull
  public final Button testDirIter;

  @NonNull
  public final Button testDirLocs;

  /**
   * The only ImageView in this layout; the binding assigns it no image, so it starts with whatever
   * the layout specifies.
   */
  @NonNull
  public final ImageView testImg;

  @NonNull
  public final Button testImgHandle;

  @NonNull
  public final Button testPdfCompress;

  @NonNull
  public final Button testYolo;

  @NonNull
  public final TextView titleCpsPdf;

  @NonNull
  public final TextView titleDfs;

  @NonNull
  public final TextView titlePdfBox;

  @NonNull
  public final TextView titlePrint;

  @NonNull
  public final TextView titleTestOther;

  /**
   * Parameters follow the alphabetical order of the ids after the root, and bind passes them in
   * that same order. When adding a view, keep the field, parameter, assignment and bind call in
   * step: same-typed neighbours such as the Buttons would swap silently if misordered, since the
   * compiler cannot tell them apart.
   */
  public MainActivityBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayoutCompat boxBtnsPdfbox, @NonNull Button cancelDfsTask,
      @NonNull LinearLayoutCompat commons, @NonNull LinearLayoutCompat cpsBtns,
      @NonNull EditText cpsLevel, @NonNull TextView curFilePath,
      @NonNull LinearLayoutCompat dfsBtns, @NonNull EditText dfsCloudPath,
      @NonNull TextView dfsStatus, @NonNull Button doDownload, @NonNull Button doUpload,
      @NonNull EditText localType, @NonNull LinearLayoutCompat mainPages,
      @NonNull TextView mainTitle, @NonNull Button openUniapp,
      @NonNull LinearLayoutCompat otherBtns, @NonNull Button pdf2imgs, @NonNull Button pdfother,
      @NonNull Button previewLocal, @NonNull Button previewWeb,
      @NonNull LinearLayoutCompat printBtns, @NonNull Button selectFile,
      @NonNull Button shareCompressed, @NonNull Button testDirIter, @NonNull Button testDirLocs,
      @NonNull ImageView testImg, @NonNull Button testImgHandle, @NonNull Button testPdfCompress,
      @NonNull Button testYolo, @NonNull TextView titleCpsPdf, @NonNull TextView titleDfs,
      @NonNull TextView titlePdfBox, @NonNull TextView titlePrint,
      @NonNull TextView titleTestOther) {
    // Plain assignments with no null checks; only bind makes the @NonNull annotations hold.
    this.rootView = rootView;
    this.boxBtnsPdfbox = boxBtnsPdfbox;
    this.cancelDfsTask = cancelDfsTask;
    this.commons = commons;
    this.cpsBtns = cpsBtns;
    this.cpsLevel = cpsLevel;
    this.curFilePath = curFilePath;
    this.dfsBtns = dfsBtns;
    this.dfsCloudPath = dfsCloudPath;
    this.dfsStatus = dfsStatus;
    this.doDownload = doDownload;
    this.doUpload = doUpload;
    this.localType = localType;
    this.mainPages = mainPages;
    this.mainTitle = mainTitle;
    this.openUniapp = openUniapp;
    this.otherBtns = otherBtns;
    this.pdf2imgs = pdf2imgs;
    this.pdfother = pdfother;
    this.previewLocal = previewLocal;
    this.previewWeb = previewWeb;
    this.printBtns = printBtns;
    this.selectFile = selectFile;
    this.shareCompressed = shareCompressed;
    this.testDirIter = testDirIter;
    this.testDirLocs = testDirLocs;
    this.testImg = testImg;
    this.testImgHandle = testImgHandle;
    this.testPdfCompress = testPdfCompress;
    this.testYolo = testYolo;
    this.titleCpsPdf = titleCpsPdf;
    this.titleDfs = titleDfs;
    this.titlePdfBox = titlePdfBox;
    this.titlePrint = titlePrint;
    this.titleTestOther = titleTestOther;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Covariant override: callers get the ConstraintLayout type without a cast, and it is the same
    // object passed to the constructor.
    return rootView;
  }

  @NonNull
  public static MainActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as passing a null parent and false: the root gets no parent layout parameters and is
    // not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With false, LayoutInflater returns the layout's own ConstraintLayout rather than the parent,
    // which the cast in bind needs; passing parent still gives the root matching layout
    // parameters.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // A true attachToParent needs a non-null parent, since addView is called on it without a
    // check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainActivityBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id kept for the error message.
    int id;
    // The thirty-four lookups run in alphabetical field order. Each one searches rootView's
    // descendants through ViewBindings.findChildViewById, and the first null ends the search.
    missingId: {
      // Assigning id just before each lookup is what lets a break report the exact view that
      // failed.
      id = R.id.boxBtnsPdfbox;
      LinearLayoutCompat boxBtnsPdfbox = ViewBindings.findChildViewById(rootView, id);
      if (boxBtnsPdfbox == null) {
        break missingId;
      }

      id = R.id.cancelDfsTask;
      Button cancelDfsTask = ViewBindings.findChildViewById(rootView, id);
      if (cancelDfsTask == null) {
        break missingId;
      }

      id = R.id.commons;
      LinearLayoutCompat commons = ViewBindings.findChildViewById(rootView, id);
      if (commons == null) {
        break missingId;
      }

      id = R.id.cpsBtns;
      LinearLayoutCompat cpsBtns = ViewBindings.findChildViewById(rootView, id);
      if (cpsBtns == null) {
        break missingId;
      }

      id = R.id.cpsLevel;
      EditText cpsLevel = ViewBindings.findChildViewById(rootView, id);
      if (cpsLevel == null) {
        break missingId;
      }

      id = R.id.curFilePath;
      TextView curFilePath = ViewBindings.findChildViewById(rootView, id);
      if (curFilePath == null) {
        break missingId;
      }

      id = R.id.dfsBtns;
      LinearLayoutCompat dfsBtns = ViewBindings.findChildViewById(rootView, id);
      if (dfsBtns == null) {
        break missingId;
      }

      id = R.id.dfsCloudPath;
      EditText dfsCloudPath = ViewBindings.findChildViewById(rootView, id);
      if (dfsCloudPath == null) {
        break missingId;
      }

      id = R.id.dfsStatus;
      TextView dfsStatus = ViewBindings.findChildViewById(rootView, id);
      if (dfsStatus == null) {
        break missingId;
      }

      id = R.id.doDownload;
      Button doDownload = ViewBindings.findChildViewById(rootView, id);
      if (doDownload == null) {
        break missingId;
      }

      id = R.id.doUpload;
      Button doUpload = ViewBindings.findChildViewById(rootView, id);
      if (doUpload == null) {
        break missingId;
      }

      id = R.id.localType;
      EditText localType = ViewBindings.findChildViewById(rootView, id);
      if (localType == null) {
        break missingId;
      }

      id = R.id.mainPages;
      LinearLayoutCompat mainPages = ViewBindings.findChildViewById(rootView, id);
      if (mainPages == null) {
        break missingId;
      }

      id = R.id.mainTitle;
      TextView mainTitle = ViewBindings.findChildViewById(rootView, id);
      if (mainTitle == null) {
        break missingId;
      }

      id = R.id.openUniapp;
      Button openUniapp = ViewBindings.findChildViewById(rootView, id);
      if (openUniapp == null) {
        break missingId;
      }

      id = R.id.otherBtns;
      LinearLayoutCompat otherBtns = ViewBindings.findChildViewById(rootView, id);
      if (otherBtns == null) {
        break missingId;
      }

      id = R.id.pdf2imgs;
      Button pdf2imgs = ViewBindings.findChildViewById(rootView, id);
      if (pdf2imgs == null) {
        break missingId;
      }

      id = R.id.pdfother;
      Button pdfother = ViewBindings.findChildViewById(rootView, id);
      if (pdfother == null) {
        break missingId;
      }

      id = R.id.previewLocal;
      Button previewLocal = ViewBindings.findChildViewById(rootView, id);
      if (previewLocal == null) {
        break missingId;
      }

      id = R.id.previewWeb;
      Button previewWeb = ViewBindings.findChildViewById(rootView, id);
      if (previewWeb == null) {
        break missingId;
      }

      id = R.id.printBtns;
      LinearLayoutCompat printBtns = ViewBindings.findChildViewById(rootView, id);
      if (printBtns == null) {
        break missingId;
      }

      id = R.id.selectFile;
      Button selectFile = ViewBindings.findChildViewById(rootView, id);
      if (selectFile == null) {
        break missingId;
      }

      id = R.id.shareCompressed;
      Button shareCompressed = ViewBindings.findChildViewById(rootView, id);
      if (shareCompressed == null) {
        break missingId;
      }

      id = R.id.testDirIter;
      Button testDirIter = ViewBindings.findChildViewById(rootView, id);
      if (testDirIter == null) {
        break missingId;
      }

      id = R.id.testDirLocs;
      Button testDirLocs = ViewBindings.findChildViewById(rootView, id);
      if (testDirLocs == null) {
        break missingId;
      }

      id = R.id.testImg;
      ImageView testImg = ViewBindings.findChildViewById(rootView, id);
      if (testImg == null) {
        break missingId;
      }

      id = R.id.testImgHandle;
      Button testImgHandle = ViewBindings.findChildViewById(rootView, id);
      if (testImgHandle == null) {
        break missingId;
      }

      id = R.id.testPdfCompress;
      Button testPdfCompress = ViewBindings.findChildViewById(rootView, id);
      if (testPdfCompress == null) {
        break missingId;
      }

      id = R.id.testYolo;
      Button testYolo = ViewBindings.findChildViewById(rootView, id);
      if (testYolo == null) {
        break missingId;
      }

      id = R.id.titleCpsPdf;
      TextView titleCpsPdf = ViewBindings.findChildViewById(rootView, id);
      if (titleCpsPdf == null) {
        break missingId;
      }

      id = R.id.titleDfs;
      TextView titleDfs = ViewBindings.findChildViewById(rootView, id);
      if (titleDfs == null) {
        break missingId;
      }

      id = R.id.titlePdfBox;
      TextView titlePdfBox = ViewBindings.findChildViewById(rootView, id);
      if (titlePdfBox == null) {
        break missingId;
      }

      id = R.id.titlePrint;
      TextView titlePrint = ViewBindings.findChildViewById(rootView, id);
      if (titlePrint == null) {
        break missingId;
      }

      id = R.id.titleTestOther;
      TextView titleTestOther = ViewBindings.findChildViewById(rootView, id);
      if (titleTestOther == null) {
        break missingId;
      }

      // Reached only when every lookup found a view. The cast comes last, so a layout that both
      // lacks a view and has a different root type reports the missing id rather than a cast
      // failure.
      return new MainActivityBinding((ConstraintLayout) rootView, boxBtnsPdfbox, cancelDfsTask,
          commons, cpsBtns, cpsLevel, curFilePath, dfsBtns, dfsCloudPath, dfsStatus, doDownload,
          doUpload, localType, mainPages, mainTitle, openUniapp, otherBtns, pdf2imgs, pdfother,
          previewLocal, previewWeb, printBtns, selectFile, shareCompressed, testDirIter,
          testDirLocs, testImg, testImgHandle, testPdfCompress, testYolo, titleCpsPdf, titleDfs,
          titlePdfBox, titlePrint, titleTestOther);
    }
    // If both dfsStatus and testYolo were missing, the break happens at dfsStatus, id holds
    // R.id.dfsStatus, and testYolo is never searched. getResourceName then turns that id into its
    // full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here is how bind makes every @NonNull field true: no binding is ever returned with
    // one of its views set to null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
