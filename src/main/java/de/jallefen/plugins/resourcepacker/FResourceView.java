/*
 * Builds an SWT window that gathers resource files into a list, shows one group of editable
 * metadata fields for each file, and packs the files into one package file. Files reach the list
 * through the Add button's file dialog, by drag and drop, or by a background AGPS download. Each
 * addition calls updateGroups, which rebuilds the parallel widget arrays so that index i of every
 * array belongs to item i of the list. A StackLayout shows only the selected item's group, and
 * setValues fills it from the shared FFileParser, which is pointed at the selected file first. On
 * Pack, save turns each row plus the three header combos into an FPackageResource carrying an MD5
 * checksum and passes files and resources to FFrpUtil.generateFrp.
 */
package de.jallefen.plugins.resourcepacker;

import de.jallefen.app.swt.FSwtApp;
import de.jallefen.module.deviceserver.device.info.FModuleInfo;
import de.jallefen.module.deviceserver.device.types.EDeviceClass;
import de.jallefen.module.deviceserver.device.types.EDeviceType;
import de.jallefen.module.deviceserver.device.types.EModuleType;
import de.jallefen.module.deviceserver.resources.resource.FPackageResource;
import de.jallefen.module.deviceserver.resources.resource.descriptor.FResourceDescriptor;
import de.jallefen.module.deviceserver.resources.resource.info.FResourceInfo;
import de.jallefen.module.deviceserver.resources.resource.types.EResourceFormat;
import de.jallefen.module.deviceserver.resources.resource.types.EResourceType;
import de.jallefen.module.deviceserver.resources.resource.types.EResourceVariant;
import de.jallefen.module.deviceserver.resources.resource.version.FResourceVersion;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FControl;
import de.jallefen.util.FMD5Checksum;
import de.jallefen.util.FResourceUtil;
import de.jallefen.view.widgets.FSimpleView;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Widget;

/**
 * The window holds one row of widgets per listed file in parallel arrays, while the device class,
 * device type and variant combos in the header apply to every row.
 */
public class FResourceView extends FSimpleView
{

   /**
    * Per-row widget arrays: entry i of each array belongs to item i of mAvailable. They stay null
    * until the first updateGroups call, and initGroups replaces all of them together, so every
    * array has the same length.
    */
   private Group mGroup[] = null;
   private Combo mDevTypeCombo;
   private Label mResourceTypeLabel[] = null;
   private Combo mResourceTypeCombo[] = null;
   private Label mModulTypeLabel[] = null;
   private Combo mModuleTypeCombo[] = null;
   private Label mVersionLabel[] = null;
   private StyledText mVersionStyledText[] = null;
   private CLabel mMajorLabel[] = null;
   private StyledText mMajorStyledText[] = null;
   private Label mMinorLabel[] = null;
   private StyledText mMinorStyledText[] = null;
   private Label mMicroLabel[] = null;
   private StyledText mMicroStyledText[] = null;

   private Label mBuildLabel[] = null;
   private StyledText mBuildStyledText[] = null;

   private Label mStateLabel[] = null;
   private StyledText mStateStyledText[] = null;

   private Label mDescriptionLabel[] = null;
   private StyledText mDescriptionText[] = null;

   /**
    * mParent is the composite whose StackLayout mLayout shows the group of the selected list item
    * as its topControl.
    */
   private Composite mParent;
   private StackLayout mLayout;
   /**
    * The parser is shared by every row, so it only holds data for whichever file was parsed last;
    * callers parse the selected file before reading from it in setValues.
    */
   private FFileParser mParser;
   private List mAvailable;
   private Button mPackButton;

   /**
    * Description text keyed by file, written by doSelect and read back by setValues, so a row's
    * description can be restored after its widgets have been rebuilt.
    */
   private final Hashtable<File, String> mDescription;
   private Combo mDevClassCombo;

   private Combo mVariantCombo;

   /**
    * When pSaved is null this is a new view, so the plugin name and a "create" key are written to
    * the config node; a view restored from a saved node keeps the properties it already has.
    */
   public FResourceView(final FControl pControl, final FNode pSaved) {
      super(pControl, pSaved, SWT.SHELL_TRIM);

      this.setText("Packer");
      this.mDescription = new Hashtable<File, String>();
      if (pSaved == null) {
         this.getConfigNode().putProperty("plugin", pControl.getPlugin().getName());
         this.getConfigNode().putProperty("create", "resource_show");
      }
      this.setSize(620, 520);
   }

   /**
    * Lays out three rows: a bordered six-column header with the device class, device type and
    * variant combos; a vertical sash with the file list above the stacked group area; and a
    * five-column button bar. Each header combo starts on its first item.
    */
   @Override
   protected void createContents() {
      this.mParser = new FFileParser();

      GridLayout tLayout = new GridLayout();
      tLayout.marginHeight = 0;
      tLayout.marginWidth = 0;
      tLayout.marginLeft = 5;
      tLayout.marginRight = 5;
      tLayout.marginTop = 5;

      tLayout.horizontalSpacing = 0;
      tLayout.verticalSpacing = 5;
      tLayout.marginBottom = 3;

      this.setLayout(tLayout);

      GridLayout tGridLayout = new GridLayout();
      tGridLayout.marginHeight = 0;
      tGridLayout.marginWidth = 0;
      tGridLayout.numColumns = 6;
      tGridLayout.marginLeft = 3;
      tGridLayout.horizontalSpacing = 5;
      tGridLayout.verticalSpacing = 0;

      GridData tData;

      Composite tComp = new Composite(this, SWT.BORDER);
      tData = new GridData(SWT.FILL, SWT.FILL, true, false);
      tComp.setLayout(tGridLayout);
      tComp.setLayoutData(tData);

      Label tDevClassLabel = new Label(tComp, SWT.NONE);
      tData = new GridData(SWT.FILL, SWT.CENTER, false, false);
      tDevClassLabel.setText("Device class:");
      tDevClassLabel.setLayoutData(tData);

      this.mDevClassCombo = new Combo(tComp, SWT.READ_ONLY);
      tData = new GridData(SWT.FILL, SWT.FILL, true, false);
      this.mDevClassCombo.setLayoutData(tData);
      // The combo items are added in enum declaration order, so an item's index equals the
      // constant's ordinal; downloadAgps relies on this when it selects items by ordinal().
      for (EDeviceClass tType : EDeviceClass.values()) {
         this.mDevClassCombo.add(tType.name().toLowerCase());
      }
      this.mDevClassCombo.select(0);

      Label tLabel = new Label(tComp, SWT.NONE);
      tData = new GridData(SWT.FILL, SWT.CENTER, false, false);
      tLabel.setText("Device type:");
      tLabel.setLayoutData(tData);

      this.mDevTypeCombo = new Combo(tComp, SWT.READ_ONLY);
      tData = new GridData(SWT.FILL, SWT.FILL, true, false);
      this.mDevTypeCombo.setLayoutData(tData);
      for (EDeviceType tType : EDeviceType.values()) {
         this.mDevTypeCombo.add(tType.getType().toLowerCase());
      }
      this.mDevTypeCombo.select(0);

      Label tVariantLabel = new Label(tComp, SWT.NONE);
      tData = new GridData(SWT.FILL, SWT.CENTER, false, false);
      tVariantLabel.setText("Variant:");
      tVariantLabel.setLayoutData(tData);

      this.mVariantCombo = new Combo(tComp, SWT.READ_ONLY);
      tData = new GridData(SWT.FILL, SWT.FILL, true, false);
      this.mVariantCombo.setLayoutData(tData);
      for (EResourceVariant tType : EResourceVariant.values()) {
         this.mVariantCombo.add(tType.name().toLowerCase());
      }
      this.mVariantCombo.select(0);

      SashForm tSash = new SashForm(this, SWT.VERTICAL);
      tData = new GridData(SWT.FILL, SWT.FILL, true, true);
      tSash.setLayoutData(tData);

      // Every item is a full file path, and its position is the row index used for all the per-row
      // arrays.
      this.mAvailable = new List(tSash, SWT.V_SCROLL | SWT.BORDER | SWT.H_SCROLL);
      tData = new GridData(SWT.FILL, SWT.FILL, true, true);
      this.mAvailable.setLayoutData(tData);
      this.mAvailable.addKeyListener(new KeyListener() {
         @Override
         public void keyPressed(final KeyEvent pE) {}

         @Override
         public void keyReleased(final KeyEvent pE) {
            // DEL key removes the selected entry
            if (pE.character == 127) {
               // getSelectionIndex gives -1 when nothing is selected, and remove ignores -1, so
               // pressing DEL on an empty selection does nothing.
               remove(FResourceView.this.mAvailable, FResourceView.this.mAvailable.getSelectionIndex());
            }
         }
      });
      this.addDropListener(this.mAvailable);

      this.mLayout = new StackLayout();
      // The fully qualified name keeps this Composite distinct from the other SWT types imported
      // here, and its StackLayout puts one group at a time on top.
      this.mParent = new org.eclipse.swt.widgets.Composite(tSash, SWT.NONE);
      this.mParent.setLayoutData(new GridData());
      this.mParent.setLayout(this.mLayout);

      this.mAvailable.addSelectionListener(new SelectionListener() {

         @Override
         public void widgetDefaultSelected(final SelectionEvent pE) {}

         @Override
         public void widgetSelected(final SelectionEvent pE) {
            // The guard skips doSelect before any groups exist and when the group at the clicked
            // index was disposed by remove, because doSelect indexes straight into mGroup.
            int tSelection = FResourceView.this.mAvailable.getSelectionIndex();
            if (FResourceView.this.mGroup != null
                  && tSelection != -1
                  && !FResourceView.this.mGroup[tSelection].isDisposed()) {
               FResourceView.this.doSelect(FResourceView.this.mAvailable);
            }
         }
      });

      GridLayout tButtonLayout = new GridLayout();
      tButtonLayout.marginHeight = 0;
      tButtonLayout.marginWidth = 0;
      tButtonLayout.numColumns = 5;

      tButtonLayout.horizontalSpacing = 0;
      tButtonLayout.verticalSpacing = 0;
      tButtonLayout.marginBottom = 0;

      Composite tButtonComp = new Composite(this, SWT.BORDER);
      tData = new GridData(SWT.FILL, SWT.CENTER, true, false);
      tButtonComp.setLayout(tButtonLayout);
      tButtonComp.setLayoutData(tData);

      // The AGPS combo is filled from EAgpsUpdates and starts at FOURTEEN_DAYS by ordinal, which
      // works because setItems keeps the order that valuesAsString returns.
      final Combo tAgpsCombo = new Combo(tButtonComp, SWT.READ_ONLY);
      tData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
      tAgpsCombo.setText("14 days agps");
      tAgpsCombo.setLayoutData(tData);
      tAgpsCombo.setItems(EAgpsUpdates.valuesAsString());
      tAgpsCombo.select(EAgpsUpdates.FOURTEEN_DAYS.ordinal());
      final Button tAgpsButton = new Button(tButtonComp, SWT.PUSH);
      tData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
      tAgpsButton.setText("Download");
      tAgpsButton.setLayoutData(tData);

      final Button tAddButton = new Button(tButtonComp, SWT.PUSH);
      // Only the Add button takes extra horizontal space, with right alignment, which pushes Add,
      // Remove and Pack to the right-hand end of the bar and keeps the AGPS controls on the left.
      tData = new GridData(SWT.RIGHT, SWT.CENTER, true, false);
      tAddButton.setText("Add");
      tAddButton.setLayoutData(tData);

      final Button tRemoveButton = new Button(tButtonComp, SWT.PUSH);
      tData = new GridData(SWT.FILL, SWT.CENTER, false, false);
      tRemoveButton.setText("Remove");
      tRemoveButton.setLayoutData(tData);

      this.mPackButton = new Button(tButtonComp, SWT.PUSH);
      tData = new GridData(SWT.FILL, SWT.CENTER, false, false);
      this.mPackButton.setText("Pack");
      this.mPackButton.setLayoutData(tData);

      // Weights 1 and 2 give the file list one third of the sash height and the group area two
      // thirds.
      tSash.setWeights(new int[] {1, 2});

      // A single listener serves all four buttons and dispatches by comparing the event's widget
      // with each button reference.
      Listener tListener = new Listener() {
         public void handleEvent(final Event pEvent) {
            Widget tWidget = pEvent.widget;
            if (tWidget == tAddButton) {
               FResourceView.this.addToList(null, FResourceView.this.mAvailable, true);
            } else if (tWidget == tRemoveButton) {
               FResourceView.this.remove(FResourceView.this.mAvailable, FResourceView.this.mAvailable.getSelectionIndex());
            } else if (tWidget == FResourceView.this.mPackButton) {
               FResourceView.this.packResources(FResourceView.this.mAvailable);
            } else if (tWidget == tAgpsButton) {
               // The AGPS combo index is mapped back to an EAgpsUpdates constant by position, and
               // its day value is passed as the download period.
               FResourceView.this.downloadAgps(FResourceView.this.mAvailable, EAgpsUpdates
                     .values()[tAgpsCombo.getSelectionIndex()].getDay());
            }
         }
      };
      tAgpsButton.addListener(SWT.Selection, tListener);
      tAddButton.addListener(SWT.Selection, tListener);
      tRemoveButton.addListener(SWT.Selection, tListener);
      this.mPackButton.addListener(SWT.Selection, tListener);

   }

   /**
    * Shows the selected item's group with the file path as its title, parses that file, stores the
    * row's current description under the file key and then calls setValues. Storing comes before
    * setValues because setValues reads the description back from mDescription.
    */
   private void doSelect(final List pList) {
      if (this.mAvailable.getSelectionIndex() != -1) {
         this.mGroup[pList.getSelectionIndex()].setText(this.mAvailable.getItem(pList.getSelectionIndex()));
         this.mLayout.topControl = this.mGroup[pList.getSelectionIndex()];
         this.mParent.layout();
         String tFileName = this.mAvailable.getItem(pList.getSelectionIndex());

         File tFile = new File(tFileName);
         this.mParser.parse(tFile);
         this.mDescription.put(tFile, this.mDescriptionText[pList.getSelectionIndex()].getText());
         this.setValues(this.mParser, pList.getSelectionIndex());
      }
   }

   /**
    * Disposes the row's group, removes the list item, then rebuilds the whole set of groups so the
    * array indices line up with the shortened list again. An index of -1 skips this step.
    */
   private void remove(final List pList, final int pIndex) {
      if (pIndex != -1) {
         this.mGroup[pIndex].dispose();
         pList.remove(pIndex);
         this.updateGroups(this.mParent, pList, this.mLayout);
         this.mParent.layout();

      }
      // When the last item is gone, the groups left in the arrays are disposed so that the stack
      // area is empty.
      if (pList.getItemCount() == 0 && this.mGroup != null) {
         for (Group tGroup : this.mGroup) {
            tGroup.dispose();
         }
         this.mParent.layout();
      }
   }

   /**
    * Asks for a target path in a save dialog that offers frp and zip filters; cancelling returns
    * null and nothing is written.
    */
   private void packResources(final List pList) {
      FileDialog tDialog = new FileDialog(this, SWT.SAVE);
      tDialog.setFilterExtensions(new String[] {"*.frp", "*.zip", "*.*"});
      String tName = tDialog.open();
      if (tName == null) {
         return;
      }
      File tFile = new File(tName);

      this.save(tFile);
   }

   /**
    * Makes the list a drop target for files from the desktop, accepting copy, move and default
    * operations.
    */
   private void addDropListener(final List pList) {
      Transfer[] tTypes = new Transfer[] {FileTransfer.getInstance()};
      DropTarget tTarget = new DropTarget(pList, DND.DROP_COPY | DND.DROP_DEFAULT
            | DND.DROP_MOVE);
      tTarget.setTransfer(tTypes);
      final List tList = (List) tTarget.getControl();
      tTarget.addDropListener(new DropTargetAdapter() {
         @Override
         public void dragEnter(final DropTargetEvent pEvent) {
            // A default drop is turned into a copy when the source allows copying, and otherwise
            // into DROP_NONE, which refuses the drop.
            if (pEvent.detail == DND.DROP_DEFAULT) {
               pEvent.detail = (pEvent.operations & DND.DROP_COPY) != 0
                     ? DND.DROP_COPY
                     : DND.DROP_NONE;
            }
            // The loop keeps going after a match, so when several offered types are supported the
            // last one becomes currentDataType.
            for (int i = 0, n = pEvent.dataTypes.length; i < n; i++) {
               if (FileTransfer.getInstance().isSupportedType(pEvent.dataTypes[i])) {
                  pEvent.currentDataType = pEvent.dataTypes[i];
               }
            }
         }

         @Override
         public void dragOver(final DropTargetEvent pEvent) {
            pEvent.feedback = DND.FEEDBACK_SELECT | DND.FEEDBACK_SCROLL;
         }

         @Override
         public void drop(final DropTargetEvent pEvent) {
            // After the files are added, the groups are rebuilt once more and the selected row is
            // shown and filled by doSelect.
            FResourceView.this.addToList(pEvent, tList, false);
            FResourceView.this.updateGroups(FResourceView.this.mParent, tList, FResourceView.this.mLayout);
            FResourceView.this.doSelect(FResourceView.this.mAvailable);

         }
      });
   }

   /**
    * Returns true as soon as any character is a digit: "12" and "v1" both return true, while ""
    * and "abc" return false.
    */
   private boolean isNumber(final String pString) {
      int i;
      for (i = 0; i < pString.length(); i++) {
         if (Character.isDigit(pString.charAt(i))) {
            return true;
         }
      }
      return false;
   }

   /**
    * Copies parser values into row pIndex's version, major, minor, micro, build and state fields,
    * then restores the saved description for the parser's file when one is stored. Major, minor,
    * micro and build are copied only when isNumber accepts the parsed string.
    */
   private void setValues(final FFileParser pParser, final int pIndex) {
      if (this.mVersionStyledText[pIndex].getText() == "") {
         this.mVersionStyledText[pIndex].setText(pParser.getVersion());
      }
      if (this.mMajorStyledText[pIndex].getText() == "" && this.isNumber(pParser.getMajor())) {
         this.mMajorStyledText[pIndex].setText(pParser.getMajor());
      }
      if (this.mMinorStyledText[pIndex].getText() == "" && this.isNumber(pParser.getMinor())) {
         this.mMinorStyledText[pIndex].setText(pParser.getMinor());
      }
      if (this.mMicroStyledText[pIndex].getText() == "" && this.isNumber(pParser.getMicro())) {
         this.mMicroStyledText[pIndex].setText(pParser.getMicro());
      }

      if (this.mBuildStyledText[pIndex].getText() == "" && this.isNumber(pParser.getBuild())) {

         this.mBuildStyledText[pIndex].setText(pParser.getBuild());
      }
      if (this.mStateStyledText[pIndex].getText() == "") {
         this.mStateStyledText[pIndex].setText(pParser.getState());
      }
      if (this.mDescription.get(pParser.getFile()) != null) {
         this.mDescriptionText[pIndex].setText(this.mDescription.get(pParser.getFile()));
      }
   }

   /**
    * Maps a combo's text to the EResourceType whose resource value matches it without regard to
    * case, falling back to UNKNOWN when none matches; the three methods below follow the same
    * pattern for their enums.
    */
   private EResourceType getResourceType(final Combo pCombo) {
      String tType = pCombo.getText().toLowerCase();
      for (EResourceType tResType : EResourceType.values()) {
         if (tType.equals(tResType.getResourceValue().toLowerCase())) {
            return tResType;
         }
      }
      return EResourceType.UNKNOWN;
   }

   private EResourceVariant getVariant() {
      String tType = this.mVariantCombo.getText().toLowerCase();
      for (EResourceVariant tResType : EResourceVariant.values()) {
         if (tType.equals(tResType.getVariantValue().toLowerCase())) {
            return tResType;
         }
      }
      return EResourceVariant.UNKNOWN;

   }

   private EDeviceType geDeviceType() {
      String tType = this.mDevTypeCombo.getText().toLowerCase();
      for (EDeviceType tResType : EDeviceType.values()) {
         if (tType.equals(tResType.getType().toLowerCase())) {
            return tResType;
         }
      }
      return EDeviceType.UNKNOWN;

   }

   /**
    * Module type matching uses getCaption, the same text that updateGroups puts into the module
    * combos, so every listed item resolves to its own constant.
    */
   private EModuleType getModuleType(final Combo pText) {
      String tType = pText.getText().toLowerCase();
      for (EModuleType tModType : EModuleType.values()) {
         if (tType.equals(tModType.getCaption().toLowerCase())) {
            return tModType;
         }
      }
      return EModuleType.UNKNOWN;
   }

   /**
    * Matches the header combo text against getClassValue; any text that matches no class value
    * yields EDeviceClass.UNKNOWN.
    */
   private EDeviceClass getDeviceClass() {
      String tType = this.mDevClassCombo.getText().toLowerCase();
      for (EDeviceClass tModType : EDeviceClass.values()) {
         if (tType.equals(tModType.getClassValue().toLowerCase())) {
            return tModType;
         }
      }
      return EDeviceClass.UNKNOWN;
   }

   /**
    * Builds one FPackageResource per row, in list order, so resource i and file i describe the
    * same item; it does nothing when there are no groups or the list is empty.
    */
   private void save(final File pFile) {
      if (this.mGroup == null || this.mAvailable.getItemCount() == 0) {
         return;
      }
      ArrayList<FPackageResource> tResources = new ArrayList<FPackageResource>();
      ArrayList<File> tFiles = new ArrayList<File>();
      for (int i = 0; i < this.mGroup.length; i++) {
         FResourceInfo tResourceInfo = new FResourceInfo();
         FPackageResource tResource = new FPackageResource();
         FResourceDescriptor tDescriptor = new FResourceDescriptor();
         FModuleInfo tModInfo = new FModuleInfo();

         tResource.setModuleInfo(tModInfo);
         tResource.setResourceInfo(tResourceInfo);
         tResource.setResourceDescriptor(tDescriptor);

         tResources.add(tResource);

         // Device class and device type come from the shared header combos, so every resource in
         // one package carries the same values for them; module and resource type are read per
         // row.
         tResource.getModuleInfo().setDeviceClass(this.getDeviceClass());
         tResource.getModuleInfo().setModuleType(this.getModuleType(this.mModuleTypeCombo[i]));
         tResource.getModuleInfo().setDeviceType(this.geDeviceType());

         // The firmware size is written as 0 for every resource.
         tResource.getResourceDescriptor().setFirmwareSize(0);

         tResource.getResourceInfo().setResourceType(this.getResourceType(this.mResourceTypeCombo[i]));

         // The variant is set only when the device type is MAMBO2; for any other device type the
         // resource info keeps whatever variant FResourceInfo starts with.
         if (this.geDeviceType() == EDeviceType.MAMBO2) {
            tResource.getResourceInfo().setVariant(this.getVariant());
         }

         FResourceVersion tVersion = new FResourceVersion();

         // The timestamp format is yyyy/MM/dd HH:mm:ss and is used as the version only on the else
         // branch below.
         DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
         Date date = new Date();
         String tDataFormated = dateFormat.format(date);
         if (this.mVersionStyledText[i].getText() != null) {
            tVersion.setVersion(this.mVersionStyledText[i].getText());
         } else {
            tVersion.setVersion(tDataFormated);
         }
         tResource.getResourceInfo().setResourceVersion(tVersion);
         File tFile = new File(this.mAvailable.getItem(i));
         EResourceFormat tFormat;
         // Format is decided by the file name's ending alone: "data.gzip" gives GZIP, while
         // "data.bin.gz" or "data.bin" give FLAT.
         if (tFile.getName().endsWith("gzip")) {
            tFormat = EResourceFormat.GZIP;
         } else {
            tFormat = EResourceFormat.FLAT;
         }
         tResource.setFormat(tFormat);

         // If the checksum call throws, the stack trace is printed and the resource's crc stays
         // the empty string, and packing goes on with the next row.
         String tMd5 = "";
         try {
            tMd5 = FMD5Checksum.getFileMD5Checksum(tFile.getPath());
         } catch (Exception tEx) {
            tEx.printStackTrace();
         }

         tResource.setCrc(tMd5);
         tFiles.add(tFile);
      }
      // Files and resources are passed as two parallel lists of equal length, matched by position.
      FFrpUtil.generateFrp(pFile, tFiles, tResources);
   }

   /**
    * Builds a package description as XML text: a version-info line, a device element filled from
    * the device type combo, and one element per row named after its resource type, containing the
    * row's version numbers, file format, MD5 and description.
    */
   private StringBuilder saveResources() {
      StringBuilder tBuilder = new StringBuilder();
      tBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n");
      tBuilder.append("<jallefen-resource-package>\n");
      FResourceUtil.appendTab(tBuilder, 1);
      tBuilder.append("<version-info number=\"1\"/>\n");
      FResourceUtil.appendTab(tBuilder, 2);
      tBuilder.append("<device class=\"" + this.mDevTypeCombo.getText().toLowerCase() + "\" type=\"\"/>");
      tBuilder.append("\n");
      FResourceUtil.appendTab(tBuilder, 2);
      tBuilder.append("<resources>\n");
      // Rows are written in list order, with the same GZIP or FLAT rule and MD5 fallback that save
      // uses.
      for (int i = 0; i < this.mGroup.length; i++) {
         FResourceUtil.appendTab(tBuilder, 3);
         tBuilder.append("<" + this.mResourceTypeCombo[i].getText().toLowerCase() + ">\n");
         FResourceUtil.appendTab(tBuilder, 4);
         tBuilder.append("<version-info major=\"" + this.mMajorStyledText[i].getText() + "\" minor=\""
               + this.mMinorStyledText[i].getText()
               + "\" micro=\""
               + this.mMicroStyledText[i].getText()
               + "\" build=\""
               + this.mBuildStyledText[i].getText()
               + "\" state=\""
               + this.mStateStyledText[i].getText()
               + "\"/>\n");
         FResourceUtil.appendTab(tBuilder, 4);
         FResourceUtil.appendTab(tBuilder, 4);
         File tFile = new File(this.mAvailable.getItem(i));
         String tFormat = "";
         if (tFile.getName().endsWith("gzip")) {
            tFormat = "GZIP";
         } else {
            tFormat = "FLAT";
         }

         String tMd5 = "";
         try {
            tMd5 = FMD5Checksum.getFileMD5Checksum(tFile.getPath());
         } catch (Exception tEx) {
            tEx.printStackTrace();
         }

         tBuilder.append("< file format=\"" + tFormat + "\" crc=\"" + tMd5 + "\">" + tFile.getName() + "< /file>\n");
         FResourceUtil.appendTab(tBuilder, 4);
         tBuilder.append("<description string=\"" + this.mDescriptionText[i].getText() + "\"/>\n");
         FResourceUtil.appendTab(tBuilder, 3);
         tBuilder.append("</" + this.mResourceTypeCombo[i].getText().toLowerCase() + ">\n");
      }

      FResourceUtil.appendTab(tBuilder, 2);
      tBuilder.append("</resources>\n");
      tBuilder.append("</jallefen-resource-package>");

      return tBuilder;
   }

   /**
    * Allocates every per-row array at the given length; the entries stay null until updateGroups
    * creates the widgets for them.
    */
   private void initGroups(final int pGropGounter) {
      this.mGroup = new Group[pGropGounter];
      this.mResourceTypeLabel = new Label[pGropGounter];
      this.mResourceTypeCombo = new Combo[pGropGounter];
      this.mModulTypeLabel = new Label[pGropGounter];
      this.mModuleTypeCombo = new Combo[pGropGounter];
      this.mVersionLabel = new Label[pGropGounter];
      this.mVersionStyledText = new StyledText[pGropGounter];
      this.mMajorLabel = new CLabel[pGropGounter];
      this.mMajorStyledText = new StyledText[pGropGounter];
      this.mMinorLabel = new Label[pGropGounter];
      this.mMinorStyledText = new StyledText[pGropGounter];
      this.mMicroLabel = new Label[pGropGounter];
      this.mMicroStyledText = new StyledText[pGropGounter];
      this.mBuildLabel = new Label[pGropGounter];
      this.mBuildStyledText = new StyledText[pGropGounter];
      this.mStateLabel = new Label[pGropGounter];
      this.mStateStyledText = new StyledText[pGropGounter];
      this.mDescriptionLabel = new Label[pGropGounter];
      this.mDescriptionText = new StyledText[pGropGounter];

   }

   /**
    * Recreates a group of widgets for every list item under pParent. With no items, topControl is
    * cleared and the arrays are not reallocated; with at least one item, initGroups first resizes
    * the arrays to the item count.
    */
   private void updateGroups(final Composite pParent, final List pList, final StackLayout pLayout) {

      if (pList.getItemCount() == 0) {
         pLayout.topControl = null;
      }

      if (pList.getItemCount() > 0) {
         this.initGroups(pList.getItemCount());
      }

      for (int k = 0; k < this.mGroup.length; k++) {
         if (pList.getSelectionIndex() != -1) {
            // The selected file is parsed inside the loop, so the parser holds the selected file's
            // data when callers invoke setValues right after this method.
            this.mParser.parse(new File(pList.getItem(pList.getSelectionIndex())));
         }
         this.mGroup[k] = new Group(pParent, SWT.NONE);
         // "Group n" is a numbered default title; doSelect later replaces it with the file path.
         this.mGroup[k].setText("Group " + (k + 1));
         GridLayout gridLayout = new GridLayout();
         gridLayout.numColumns = 2;
         this.mGroup[k].setLayout(gridLayout);

         this.mModulTypeLabel[k] = new Label(this.mGroup[k], SWT.NONE);
         this.mModulTypeLabel[k].setText("Module Type");

         GridData tData = new GridData(SWT.FILL, SWT.FILL, true, false);

         tData = new GridData(SWT.FILL, SWT.FILL, true, false);
         this.mModuleTypeCombo[k] = new Combo(this.mGroup[k], SWT.READ_ONLY);
         tData = new GridData(SWT.FILL, SWT.FILL, true, false);
         this.mModuleTypeCombo[k].setLayoutData(tData);

         for (EModuleType tType : EModuleType.values()) {
            this.mModuleTypeCombo[k].add(tType.getCaption());
         }

         this.mModuleTypeCombo[k].select(0);

         this.mResourceTypeLabel[k] = new Label(this.mGroup[k], SWT.NONE);
         this.mResourceTypeLabel[k].setText("Resource Type");
         this.mResourceTypeCombo[k] = new Combo(this.mGroup[k], SWT.READ_ONLY);
         tData = new GridData(SWT.FILL, SWT.FILL, true, false);
         this.mResourceTypeCombo[k].setLayoutData(tData);

         // Every resource value except "firmware" is offered, in enum order, so that option can't
         // be chosen for a row.
         for (EResourceType tType : EResourceType.values()) {
            if (!tType.getResourceValue().equals("firmware")) {
               this.mResourceTypeCombo[k].add(tType.getResourceValue());
            }
         }

         this.mResourceTypeCombo[k].select(0);

         this.mVersionLabel[k] = new Label(this.mGroup[k], SWT.NONE);
         this.mVersionLabel[k].setText("Version :");
         this.mVersionStyledText[k] = new StyledText(this.mGroup[k], SWT.SINGLE | SWT.BORDER);
         tData = new GridData(SWT.FILL, SWT.FILL, true, false);
         this.mVersionStyledText[k].setLayoutData(tData);

         this.mMajorLabel[k] = new CLabel(this.mGroup[k], SWT.NONE);
         this.mMajorLabel[k].setText("Major :");
         this.mMajorStyledText[k] = new StyledText(this.mGroup[k], SWT.SINGLE | SWT.BORDER);
         tData = new GridData(SWT.FILL, SWT.FILL, true, false);
         this.mMajorStyledText[k].setLayoutData(tData);

         this.mMinorLabel[k] = new Label(this.mGroup[k], SWT.NONE);
         this.mMinorLabel[k].setText("Minor :");
         this.mMinorStyledText[k] = new StyledText(this.mGroup[k], SWT.SINGLE | SWT.BORDER);
         tData = new GridData(SWT.FILL, SWT.FILL, true, false);
         this.mMinorStyledText[k].setLayoutData(tData);

         this.mMicroLabel[k] = new Label(this.mGroup[k], SWT.NONE);
         this.mMicroLabel[k].setText("Micro :");
         this.mMicroStyledText[k] = new StyledText(this.mGroup[k], SWT.SINGLE | SWT.BORDER);
         tData = new GridData(SWT.FILL, SWT.FILL, true, false);
         this.mMicroStyledText[k].setLayoutData(tData);

         this.mBuildLabel[k] = new Label(this.mGroup[k], SWT.NONE);
         this.mBuildLabel[k].setText("Build :");
         this.mBuildStyledText[k] = new StyledText(this.mGroup[k], SWT.SINGLE | SWT.BORDER);
         tData = new GridData(SWT.FILL, SWT.FILL, true, false);
         this.mBuildStyledText[k].setLayoutData(tData);

         this.mStateLabel[k] = new Label(this.mGroup[k], SWT.NONE);
         this.mStateLabel[k].setText("State :");
         this.mStateStyledText[k] = new StyledText(this.mGroup[k], SWT.SINGLE | SWT.BORDER);
         tData = new GridData(SWT.FILL, SWT.FILL, true, false);
         this.mStateStyledText[k].setLayoutData(tData);

         this.mDescriptionLabel[k] = new Label(this.mGroup[k], SWT.NONE);
         this.mDescriptionLabel[k].setText("Desctiption :");

         // The description field is multi-line and the only field in the group that grows
         // vertically.
         this.mDescriptionText[k] = new StyledText(this.mGroup[k], SWT.MULTI | SWT.V_SCROLL | SWT.BORDER);
         tData = new GridData(SWT.FILL, SWT.FILL, true, true);
         this.mDescriptionText[k].setLayoutData(tData);

         // only digits may be entered into the version number fields
         Listener tListener = new Listener() {
            // Verify handler: a whole insertion is refused if any of its characters is outside 0
            // to 9. Pasting "12a" inserts nothing, while a deletion has empty text and is always
            // allowed.
            public void handleEvent(final Event pEvent) {
               String tString = pEvent.text;

               char[] tChars = new char[tString.length()];
               tString.getChars(0, tChars.length, tChars, 0);
               for (int i = 0; i < tChars.length; i++) {
                  if (!('0' <= tChars[i] && tChars[i] <= '9')) {
                     pEvent.doit = false;
                     return;
                  }
               }
            }
         };
         Listener tModifyListener = new Listener() {

            // Runs on every edit of the version-related fields of each row; it scans the rows and
            // returns at the first one whose version or state text matches its check.
            public void handleEvent(final Event pEvent) {
               for (int i = 0; i < FResourceView.this.mVersionStyledText.length; i++) {
                  if (FResourceView.this.mVersionStyledText[i].getText() == ""
                        || FResourceView.this.mStateStyledText[i].getText() == "") {
                     return;
                  }
               }

            }
         };

         this.mMicroStyledText[k].addListener(SWT.Modify, tModifyListener);
         this.mBuildStyledText[k].addListener(SWT.Modify, tModifyListener);
         this.mMinorStyledText[k].addListener(SWT.Modify, tModifyListener);
         this.mMajorStyledText[k].addListener(SWT.Modify, tModifyListener);
         this.mStateStyledText[k].addListener(SWT.Modify, tModifyListener);
         this.mVersionStyledText[k].addListener(SWT.Modify, tModifyListener);

         // The digit filter guards only major, minor, micro and build; version and state accept
         // any text.
         this.mMicroStyledText[k].addListener(SWT.Verify, tListener);
         this.mBuildStyledText[k].addListener(SWT.Verify, tListener);
         this.mMinorStyledText[k].addListener(SWT.Verify, tListener);
         this.mMajorStyledText[k].addListener(SWT.Verify, tListener);
      }

   }

   /**
    * Clears the list, then downloads on a new thread so the UI stays responsive while the request
    * runs; the result is handed back to the display thread with asyncExec, because SWT widgets may
    * only be touched from that thread.
    */
   private void downloadAgps(final List pList, final String pDays) {

      pList.removeAll();

      new Thread() {

         @Override
         public void run() {
            try {
               final String tName = FAgpsUpdater.download(pDays).getPath();

               // An empty or null path ends the thread without touching the UI.
               if (tName == null || tName.length() == 0) {
                  return;
               }

               FSwtApp.SwtApp.getDisplay().asyncExec(new Runnable() {

                  public void run() {
                     // A path already in the list is replaced only if the user answers Yes, after
                     // which the first item is selected and the groups are rebuilt so its row can
                     // be shown and filled.
                     if (pList.indexOf(tName) == -1) {
                        pList.add(tName);
                     } else if (FResourceView.this
                           .showDialog("The File " + tName + " exists allready. \nDo you want to replace ?")) {
                        FResourceView.this.remove(pList, pList.indexOf(tName));
                        pList.add(tName);
                     }
                     pList.select(0);
                     FResourceView.this.updateGroups(FResourceView.this.mParent, pList, FResourceView.this.mLayout);
                     FResourceView.this.mLayout.topControl = FResourceView.this.mGroup[pList.getSelectionIndex()];
                     FResourceView.this.mParent.layout();
                     FResourceView.this.setValues(FResourceView.this.mParser, pList.getSelectionIndex());

                     // After an AGPS download the header combos are set to ALL and the row to GPS
                     // module and AGPS resource, by ordinal, which depends on each combo listing
                     // its enum in declaration order.
                     FResourceView.this.mDevClassCombo.select(EDeviceClass.ALL.ordinal());
                     FResourceView.this.mDevTypeCombo.select(EDeviceType.ALL.ordinal());
                     FResourceView.this.mVariantCombo.select(EResourceVariant.ALL.ordinal());

                     FResourceView.this.mModuleTypeCombo[pList.getSelectionIndex()].select(EModuleType.GPS.ordinal());
                     FResourceView.this.mResourceTypeCombo[pList.getSelectionIndex()]
                           .select(EResourceType.AGPS.ordinal());
                  }
               });
            } catch (final IOException tEx) {
               // An IOException from the download is also shown on the display thread, as an error
               // dialog that carries the exception message.
               FSwtApp.SwtApp.getDisplay().asyncExec(new Runnable() {
                  public void run() {
                     MessageDialog.openError(FResourceView.this.getShell(), "Download error", tEx.getMessage());
                  }
               });
            }

         };
      }.start();

   }

   /**
    * Opens a file chooser filtered to bin, bin.gz, xml and conf files; cancelling returns null and
    * changes nothing.
    */
   private void openFileDialog(final List pList) {
      FileDialog tDialog = new FileDialog(this, SWT.OPEN);
      tDialog.setFilterExtensions(new String[] {"*.bin", "*.bin.gz", "*.xml", "*.conf", "*.*"});
      String tName = tDialog.open();
      if (tName != null && tName.length() != 0) {
         if (pList.indexOf(tName) == -1) {
            pList.add(tName);
         } else if (this.showDialog("The File " + tName + " exists allready. \nDo you want to replace ?")) {
            this.remove(pList, pList.indexOf(tName));
            pList.add(tName);
         }
         // The first item is selected and shown, not the file just added; the groups are rebuilt
         // before topControl is set, so the index points into fresh arrays.
         pList.select(0);
         this.updateGroups(this.mParent, pList, this.mLayout);
         this.mLayout.topControl = this.mGroup[pList.getSelectionIndex()];
         this.mParent.layout();
         this.setValues(this.mParser, pList.getSelectionIndex());
      }
   }

   /**
    * pDialog picks the source: true opens the file dialog and ignores pEvent, false reads the
    * paths carried by the drop event, which are present only when the current data type is a file
    * transfer.
    */
   private void addToList(final DropTargetEvent pEvent, final List pList, final boolean pDialog) {
      String tFileList[] = null;
      if (pDialog) {
         this.openFileDialog(pList);
      } else {
         FileTransfer tTransfer = FileTransfer.getInstance();
         if (tTransfer.isSupportedType(pEvent.currentDataType)) {
            tFileList = (String[]) pEvent.data;
         }
         if (tFileList != null) {
            for (String tFile : tFileList) {
               // New paths are appended; a duplicate is removed and appended again only if the
               // user confirms, so the list never holds the same path twice.
               if (pList.indexOf(tFile) == -1) {
                  pList.add(tFile);
               } else {
                  if (this.showDialog("The File " + tFile + " exists allready. \nDo you want to replace ?")) {
                     this.remove(pList, pList.indexOf(tFile));
                     pList.add(tFile);
                  }
               }
               // Each dropped file in turn is selected and shown, so when the loop ends the last
               // dropped file is the visible row.
               pList.select(pList.indexOf(tFile));
               this.updateGroups(this.mParent, pList, this.mLayout);
               this.mLayout.topControl = this.mGroup[pList.getSelectionIndex()];
               this.mParent.layout();
               this.setValues(this.mParser, pList.getSelectionIndex());
            }
            // Each pass parses the currently selected item, leaving the parser on that file.
            for (int i = 0; i < pList.getItemCount(); i++) {
               String tFileName = pList.getItem(pList.getSelectionIndex());

               File tFile = new File(tFileName);
               this.mParser.parse(tFile);
            }
         }
      }
   }

   /**
    * Shows a Yes/No question box titled "File exists" and returns true only when Yes is pressed;
    * closing it any other way counts as No.
    */
   private boolean showDialog(final String pMessage) {
      MessageBox messageBox = new MessageBox(this.getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
      messageBox.setMessage(pMessage);
      messageBox.setText("File exists");
      int response = messageBox.open();
      return response == SWT.YES;
   }

}
