/*
 * Gives the injection library a ready-made index, as plain strings, of which classes declare
 * members marked with Inject, InjectView or Provides, and which types may be bound. Each
 * overridden fill method adds to a collection the caller owns and passes in, and returns nothing.
 * The field and method indexes share one shape: annotation class name, then declaring class name,
 * then a set of member names. No call order is needed, since each method touches only its own
 * argument. A renamed class, field or method no longer matches its entry here unless the string is
 * changed by hand.
 */
import com.google.inject.AnnotationDatabase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import roboguice.fragment.FragmentUtil;

/**
 * Fully pre-initialized Annotation Database.
 */
public class AnnotationDatabaseImpl extends AnnotationDatabase {

  /**
   * Pre-populate the map {@code mapAnnotationToMapClassWithInjectionNameToFieldSet}.
   */
  @Override
  public void fillAnnotationClassesAndFieldsNames(
      HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToFieldSet) {
    // Process all field-based @Inject annotations
    String annotationClassName = com.google.inject.Inject.class.getName();

    {
      // The inner map is looked up by the annotation's fully qualified class name, so entries
      // another caller already placed under Inject are kept rather than replaced by a fresh map.
      Map<String, Set<String>> mapClassWithInjectionNameToFieldSet =
          mapAnnotationToMapClassWithInjectionNameToFieldSet.get(annotationClassName);

      // initialize map if not yet done: map of String class names to field
      // names that should inject.
      if (mapClassWithInjectionNameToFieldSet == null) {
        // The new map goes into the outer map before it is filled, so every put below writes
        // straight into the caller's collection through this shared reference.
        mapClassWithInjectionNameToFieldSet = new HashMap<String, Set<String>>();
        mapAnnotationToMapClassWithInjectionNameToFieldSet.put(annotationClassName,
            mapClassWithInjectionNameToFieldSet);
      }

      // now, start adding all the field names each class declares.
      Set<String> fieldNameSet;

      // com.zennevan.actavatv.app.etvnet.tv.state.RatedContentState's injected fields
      fieldNameSet = new HashSet<String>();
      // Each class maps to a set, so adding the same field name twice leaves a single entry.
      fieldNameSet.add("mClient");
      fieldNameSet.add("context");
      // HashMap.put replaces any set already stored under this class name rather than merging with
      // it, so a second block for the same class in this inner map would drop the first one's
      // names.
      mapClassWithInjectionNameToFieldSet.put(
        "com.zennevan.actavatv.app.etvnet.tv.state.RatedContentState",
        fieldNameSet
      );

      // com.zennevan.actavatv.app.EtvnetandroidActivity's injected fields
      fieldNameSet = new HashSet<String>();
      fieldNameSet.add("stateManager");
      mapClassWithInjectionNameToFieldSet.put(
        "com.zennevan.actavatv.app.EtvnetandroidActivity",
        fieldNameSet
      );

      // com.zennevan.actavatv.app.etvnet.tv.state.ChannelGenreState's injected fields
      fieldNameSet = new HashSet<String>();
      fieldNameSet.add("stateManager");
      fieldNameSet.add("context");
      mapClassWithInjectionNameToFieldSet.put(
        "com.zennevan.actavatv.app.etvnet.tv.state.ChannelGenreState",
        fieldNameSet
      );

      // com.zennevan.actavatv.app.etvnet.tv.state.AbstractState's injected fields
      fieldNameSet = new HashSet<String>();
      // AbstractState gets its own key, so a lookup by its name finds stateManager whether or not
      // another class also lists a field of that name.
      fieldNameSet.add("stateManager");
      mapClassWithInjectionNameToFieldSet.put(
        "com.zennevan.actavatv.app.etvnet.tv.state.AbstractState",
        fieldNameSet
      );

      // com.zennevan.actavatv.app.etvnet.tv.state.CatalogState's injected fields
      fieldNameSet = new HashSet<String>();
      fieldNameSet.add("mClient");
      fieldNameSet.add("context");
      mapClassWithInjectionNameToFieldSet.put(
        "com.zennevan.actavatv.app.etvnet.tv.state.CatalogState",
        fieldNameSet
      );

      // com.zennevan.actavatv.app.etvnet.tv.state.LiveChannelListState's injected fields
      fieldNameSet = new HashSet<String>();
      fieldNameSet.add("mClient");
      fieldNameSet.add("context");
      mapClassWithInjectionNameToFieldSet.put(
        "com.zennevan.actavatv.app.etvnet.tv.state.LiveChannelListState",
        fieldNameSet
      );

      // com.zennevan.actavatv.app.EtvActivity's injected fields
      fieldNameSet = new HashSet<String>();
      // The field name requestQueue matches the provider key below, which has the same method name
      // and takes a Context, and RequestQueue is also listed among the bindable types.
      fieldNameSet.add("mClient");
      fieldNameSet.add("requestQueue");
      mapClassWithInjectionNameToFieldSet.put(
        "com.zennevan.actavatv.app.EtvActivity",
        fieldNameSet
      );

      // com.zennevan.actavatv.app.etvnet.tv.state.ChannelListState's injected fields
      fieldNameSet = new HashSet<String>();
      fieldNameSet.add("stateManager");
      fieldNameSet.add("context");
      mapClassWithInjectionNameToFieldSet.put(
        "com.zennevan.actavatv.app.etvnet.tv.state.ChannelListState",
        fieldNameSet
      );
    }

    // Process all field-based @InjectView annotations
    annotationClassName = roboguice.inject.InjectView.class.getName();

    {
      // InjectView takes the same get-or-create step with a separate inner map, so view fields
      // never mix with Inject fields even for a class that, like EtvnetandroidActivity, appears in
      // both.
      Map<String, Set<String>> mapClassWithInjectionNameToFieldSet =
          mapAnnotationToMapClassWithInjectionNameToFieldSet.get(annotationClassName);

      // initialize map if not yet done: map of String class names to field
      // names that should inject.
      if (mapClassWithInjectionNameToFieldSet == null) {
        mapClassWithInjectionNameToFieldSet = new HashMap<String, Set<String>>();
        mapAnnotationToMapClassWithInjectionNameToFieldSet.put(annotationClassName,
            mapClassWithInjectionNameToFieldSet);
      }

      // now, start adding all the field names each class declares.
      Set<String> fieldNameSet;

      // com.zennevan.actavatv.app.EtvnetandroidActivity's injected fields
      fieldNameSet = new HashSet<String>();
      // Only names in this set are recorded as InjectView fields for this class, and a field left
      // out here has no entry in this index.
      fieldNameSet.add("paginationText");
      fieldNameSet.add("menuListView");
      fieldNameSet.add("liveChannelListView");
      fieldNameSet.add("mainMenu");
      fieldNameSet.add("bookmarksBtn");
      fieldNameSet.add("newBtn");
      fieldNameSet.add("liveCategoryBtn");
      fieldNameSet.add("channelsBtn");
      fieldNameSet.add("searchBtn");
      fieldNameSet.add("liveBtn");
      fieldNameSet.add("mainPageBtn");
      fieldNameSet.add("archiveChannelsBtn");
      fieldNameSet.add("filterBtn");
      fieldNameSet.add("breadCrumb");
      fieldNameSet.add("nextPageBtn");
      fieldNameSet.add("prevPageBtn");
      fieldNameSet.add("liveHelpText");
      fieldNameSet.add("timezoneBtn");
      fieldNameSet.add("mediaGridView");
      fieldNameSet.add("settingsBtn");
      fieldNameSet.add("archiveBtn");
      mapClassWithInjectionNameToFieldSet.put(
        "com.zennevan.actavatv.app.EtvnetandroidActivity",
        fieldNameSet
      );

      // com.zennevan.actavatv.app.ContainerDetailsActivity's injected fields
      fieldNameSet = new HashSet<String>();
      fieldNameSet.add("childrenView");
      fieldNameSet.add("childPaginator");
      // nextPageBtn and prevPageBtn also appear under EtvnetandroidActivity, but sets are held per
      // class, so the same name in two classes never collides.
      fieldNameSet.add("nextPageBtn");
      fieldNameSet.add("prevPageBtn");
      mapClassWithInjectionNameToFieldSet.put(
        "com.zennevan.actavatv.app.ContainerDetailsActivity",
        fieldNameSet
      );

      // com.zennevan.actavatv.app.MediaDetailsActivity's injected fields
      fieldNameSet = new HashSet<String>();
      fieldNameSet.add("mediaFivestarBtn");
      fieldNameSet.add("mediaUnbookmarkBtn");
      fieldNameSet.add("buttonHelp");
      fieldNameSet.add("titleView");
      fieldNameSet.add("starsView");
      fieldNameSet.add("infoView");
      fieldNameSet.add("watchBtn");
      fieldNameSet.add("previewBtn");
      fieldNameSet.add("descView");
      fieldNameSet.add("thumbView");
      fieldNameSet.add("otherServerBtn");
      fieldNameSet.add("watchStatusView");
      fieldNameSet.add("continuousPlayBtn");
      fieldNameSet.add("mediaBookmarkBtn");
      fieldNameSet.add("settingsBtn");
      mapClassWithInjectionNameToFieldSet.put(
        "com.zennevan.actavatv.app.MediaDetailsActivity",
        fieldNameSet
      );
    }

  }

  /**
   * Pre-populate the map {@code mapAnnotationToMapClassWithInjectionNameToMethodsSet}.
   */
  @Override
  public void fillAnnotationClassesAndMethods(
      HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToMethodsSet) {

    // Process all method-based @Provides annotations
    String annotationClassName = com.google.inject.Provides.class.getName();

    {
      // Provider methods use the same get-or-create step as the field indexes, here keyed by the
      // Provides annotation's class name.
      Map<String, Set<String>> mapClassWithInjectionNameToMethodSet =
          mapAnnotationToMapClassWithInjectionNameToMethodsSet.get(annotationClassName);

      // initialize map if not yet done: map of String class names to method + signature
      // names that should inject.
      if (mapClassWithInjectionNameToMethodSet == null) {
        mapClassWithInjectionNameToMethodSet = new HashMap<String, Set<String>>();
        mapAnnotationToMapClassWithInjectionNameToMethodsSet.put(annotationClassName,
            mapClassWithInjectionNameToMethodSet);
      }

      // now, start adding all the method names each class declares.
      Set<String> methodSet;

      // com.zennevan.actavatv.app.etvnet.tv.config.MainModule's provider methods
      methodSet = new HashSet<String>();
      // A method key is the method name, a colon, then the fully qualified parameter type:
      // requestQueue taking one Context becomes requestQueue:android.content.Context.
      methodSet.add("requestQueue:android.content.Context");
      mapClassWithInjectionNameToMethodSet.put(
        "com.zennevan.actavatv.app.etvnet.tv.config.MainModule",
        methodSet
      );
    }

  }

  /**
   * Pre-populate the map {@code mapAnnotationToMapClassWithInjectionNameToConstructorsSet}.
   * Unfortunately, no (field-based) annotations are bound to constructors.
   */
  @Override
  public void fillAnnotationClassesAndConstructors(
      HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToConstructorsSet) {
  }


  /**
   * Prepopulate the set {@code classesContainingInjectionPointSet}
   */
  @Override
  public void fillClassesContainingInjectionPointSet(HashSet<String> classesContainingInjectionPointsSet) {
    // Every class that has an entry in the field or method indexes above is listed, which gives
    // eleven names. ContainerDetailsActivity and MediaDetailsActivity are here only through
    // InjectView, and MainModule only through its provider method.
    classesContainingInjectionPointsSet.add("com.zennevan.actavatv.app.etvnet.tv.state.RatedContentState");
    classesContainingInjectionPointsSet.add("com.zennevan.actavatv.app.EtvnetandroidActivity");
    classesContainingInjectionPointsSet.add("com.zennevan.actavatv.app.ContainerDetailsActivity");
    classesContainingInjectionPointsSet.add("com.zennevan.actavatv.app.etvnet.tv.state.ChannelGenreState");
    classesContainingInjectionPointsSet.add("com.zennevan.actavatv.app.etvnet.tv.state.AbstractState");
    classesContainingInjectionPointsSet.add("com.zennevan.actavatv.app.etvnet.tv.state.CatalogState");
    classesContainingInjectionPointsSet.add("com.zennevan.actavatv.app.etvnet.tv.state.LiveChannelListState");
    classesContainingInjectionPointsSet.add("com.zennevan.actavatv.app.MediaDetailsActivity");
    classesContainingInjectionPointsSet.add("com.zennevan.actavatv.app.etvnet.tv.config.MainModule");
    classesContainingInjectionPointsSet.add("com.zennevan.actavatv.app.EtvActivity");
    classesContainingInjectionPointsSet.add("com.zennevan.actavatv.app.etvnet.tv.state.ChannelListState");
  }

  /**
   * Prepopulate the set {@code injectedClasses}.
   */
  @Override
  public void fillBindableClasses(HashSet<String> injectedClasses) {
    // Each entry is a fully qualified type name, and all are added unconditionally except the two
    // fragment manager types below.
    injectedClasses.add("com.zennevan.actavatv.app.etvnet.tv.ui.BreadcrumbView");
    injectedClasses.add("android.content.Context");
    injectedClasses.add("android.widget.GridView");
    injectedClasses.add("com.android.volley.RequestQueue");
    injectedClasses.add("com.android.volley.toolbox.NetworkImageView");
    injectedClasses.add("android.widget.RadioButton");
    injectedClasses.add("android.widget.RadioGroup");
    injectedClasses.add("com.zennevan.actavatv.app.etvnet.api.EtvRestClient");
    injectedClasses.add("android.widget.TextView");
    injectedClasses.add("android.view.View");
    injectedClasses.add("android.widget.Button");
    injectedClasses.add("com.zennevan.actavatv.app.etvnet.tv.state.StateManager");
    injectedClasses.add("android.app.Activity");
    // The two checks are independent, so both fragment manager types, one of them or neither may
    // end up in the set, depending only on FragmentUtil's two flags.
    if (FragmentUtil.hasNative) {
      injectedClasses.add("android.app.FragmentManager");
    }
    if (FragmentUtil.hasSupport) {
      injectedClasses.add("android.support.v4.app.FragmentManager");
    }
  }

}
