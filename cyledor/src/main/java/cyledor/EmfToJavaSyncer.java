/*
 * Mirrors EMF model objects onto plain Java domain objects through reflection. getObject looks up
 * the Java counterpart in the syncer's EMF-to-Java map, or builds one with the no-argument
 * constructor of a class found by the EClass name in the configured packages, registering it in
 * both maps and, if enabled, in the extent. initField reads one feature, converts it through
 * convertValue and convertSingleValue, and writes it through accessor and mutator members from
 * util; references recurse into getObject. synchEmfToJava replays the feature names that
 * addFeatureCall recorded and drops root objects marked REMOVE, while nanosecond counters guarded
 * by depth counters feed stats.
 */
package cyledor;

import com.google.common.base.Objects;

import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend2.lib.StringConcatenation;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.Pure;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("all")
public class EmfToJavaSyncer {
  private Syncer syncer;
  
  /**
   * Feature names per EObject still to be copied to the Java side; filled by addFeatureCall, read
   * by synchEmfToJava, emptied by clear.
   */
  @Accessors
  private final Map<EObject, Set<String>> dirtyFeatures = CollectionLiterals.<EObject, Set<String>>newHashMap();
  
  /**
   * Root objects with their change type; synchEmfToJava acts only on entries marked REMOVE, and
   * clear does not empty this map.
   */
  @Accessors
  private final Map<EObject, Syncer.ObjectChangeType> dirtyRootObjects = CollectionLiterals.<EObject, Syncer.ObjectChangeType>newHashMap();
  
  private List<String> javaDomainPackages = CollectionLiterals.<String>newArrayList();
  
  private Logger logger = LoggerFactory.getLogger(EmfToJavaSyncer.class);
  
  @Extension
  private JavaEmfSynchronizerUtil util;
  
  private long creationNanos = 0l;
  
  /**
   * Added to only by the outermost initField call, so nested initialisation triggered by
   * references is not counted twice.
   */
  private long initNanos = 0l;
  
  /**
   * Time spent converting reference-typed features, added only by the outermost such conversion;
   * stats subtracts it from initNanos to get attribute time.
   */
  private long referenceNanos = 0l;
  
  /**
   * Nesting depth of reference conversions, since converting a reference can call getObject, then
   * initObject, then getFeatureValue again.
   */
  private int featureDepth = 0;
  
  /**
   * Nesting depth of initField, which can re-enter itself through reference conversion under the
   * eager strategy.
   */
  private int initDepth = 0;
  
  /**
   * The package list is kept as given, not copied; util is built from the EPackage.
   */
  public EmfToJavaSyncer(final Syncer syncer, final List<String> javaDomainPackages, final EPackage pk) {
    this.syncer = syncer;
    this.javaDomainPackages = javaDomainPackages;
    JavaEmfSynchronizerUtil _javaEmfSynchronizerUtil = new JavaEmfSynchronizerUtil(pk);
    this.util = _javaEmfSynchronizerUtil;
  }
  
  /**
   * Resets timings and depth counters and forgets recorded dirty features before a new round.
   */
  public void clear() {
    this.creationNanos = 0l;
    this.initNanos = 0l;
    this.referenceNanos = 0l;
    this.featureDepth = 0;
    this.initDepth = 0;
    this.dirtyFeatures.clear();
  }
  
  /**
   * Nanoseconds divided by 1,000,000.0 give milliseconds, e.g. 2,500,000 ns prints as 2.5; the
   * attribute line is initNanos minus referenceNanos.
   */
  public CharSequence stats() {
    StringConcatenation _builder = new StringConcatenation();
    _builder.append("----------- STATS -------------");
    _builder.newLine();
    _builder.append("creation of Objects (ms): ");
    double _div = (this.creationNanos / 1000000.0);
    _builder.append(_div);
    _builder.newLineIfNotEmpty();
    _builder.append("initialization of Objects (ms): ");
    double _div_1 = (this.initNanos / 1000000.0);
    _builder.append(_div_1);
    _builder.newLineIfNotEmpty();
    _builder.append("\t");
    _builder.append("attribute values (ms): ");
    double _div_2 = ((this.initNanos - this.referenceNanos) / 1000000.0);
    _builder.append(_div_2, "\t");
    _builder.newLineIfNotEmpty();
    _builder.append("\t");
    _builder.append("references (ms): ");
    double _div_3 = (this.referenceNanos / 1000000.0);
    _builder.append(_div_3, "\t");
    _builder.newLineIfNotEmpty();
    return _builder;
  }
  
  /**
   * Returns the result of put, which is null for a newly seen object, or the Boolean from add,
   * which is false when the name was already recorded, so duplicates are kept once.
   */
  public Object addFeatureCall(final EObject eObj, final String featureName) {
    Object _xblockexpression = null;
    {
      final Set<String> set = this.dirtyFeatures.get(eObj);
      Object _xifexpression = null;
      if ((set == null)) {
        _xifexpression = this.dirtyFeatures.put(eObj, CollectionLiterals.<String>newHashSet(featureName));
      } else {
        _xifexpression = set.add(featureName);
      }
      _xblockexpression = _xifexpression;
    }
    return _xblockexpression;
  }
  
  /**
   * synch the dirty features and the removed root objects to the java side
   */
  public Object synchEmfToJava() {
    // Nothing ever assigns this, so the method always returns null.
    Object _xifexpression = null;
    boolean _isSynced = this.syncer.isSynced();
    boolean _not = (!_isSynced);
    // Nothing happens while the syncer reports itself synced.
    if (_not) {
      Set<Map.Entry<EObject, Set<String>>> _entrySet = this.dirtyFeatures.entrySet();
      for (final Map.Entry<EObject, Set<String>> entry : _entrySet) {
        {
          final EObject key = entry.getKey();
          // Finds or creates the Java counterpart; under EAGER a newly created one is fully
          // initialised before its recorded features are copied again below.
          final Object jObj = this.getObject(key);
          Set<String> _value = entry.getValue();
          for (final String feature : _value) {
            this.initField(jObj, key, feature);
          }
        }
      }
      // Together with the next function this keeps only entries marked REMOVE and yields their
      // EObjects.
      final Functions.Function1<Map.Entry<EObject, Syncer.ObjectChangeType>, Boolean> _function = (Map.Entry<EObject, Syncer.ObjectChangeType> it) -> {
        Syncer.ObjectChangeType _value = it.getValue();
        return Boolean.valueOf(Objects.equal(_value, Syncer.ObjectChangeType.REMOVE));
      };
      final Functions.Function1<Map.Entry<EObject, Syncer.ObjectChangeType>, EObject> _function_1 = (Map.Entry<EObject, Syncer.ObjectChangeType> it) -> {
        return it.getKey();
      };
      final Iterable<EObject> deletedObjects = IterableExtensions.<Map.Entry<EObject, Syncer.ObjectChangeType>, EObject>map(IterableExtensions.<Map.Entry<EObject, Syncer.ObjectChangeType>>filter(this.dirtyRootObjects.entrySet(), _function), _function_1);
      // Only the mappings are dropped; neither dirty map is emptied here.
      for (final EObject eObj : deletedObjects) {
        this.deleteObject(eObj);
      }
    }
    return _xifexpression;
  }
  
  /**
   * get the java class of the syncer by a class name
   */
  public Class<?> getJavaClass(final String name) {
    // Tries each package in list order and returns the first class that loads, e.g. packages [a,
    // b] and name Person try a.Person, then b.Person.
    try {
      Class<?> _xblockexpression = null;
      {
        Class<?> clazz = null;
        ClassNotFoundException notFound = null;
        for (final String domain : this.javaDomainPackages) {
          {
            StringConcatenation _builder = new StringConcatenation();
            _builder.append(domain);
            _builder.append(".");
            _builder.append(name);
            // A miss in one package goes on to the next one.
            try {
              clazz = Class.forName(_builder.toString());
            } catch (final ClassNotFoundException e) {
              notFound = e;
            }
            if ((clazz != null)) {
              return clazz;
            }
          }
        }
        // A class that no package holds ends in ClassNotFoundException, rethrown unchecked; an
        // empty package list returns null.
        if ((notFound != null)) {
          throw notFound;
        }
        _xblockexpression = clazz;
      }
      return _xblockexpression;
    } catch (Throwable _e) {
      throw Exceptions.sneakyThrow(_e);
    }
  }
  
  /**
   * if there is no mapping between eObj and jObj, create a jObj
   * and, with the eager syncing strategy, initialize it
   */
  public Object getObject(final EObject eObj) {
    // A mapped EObject keeps its Java object; only an unmapped one is created here.
    Object jObj = this.syncer.getEmfToJavaMap().get(eObj);
    boolean _equals = Objects.equal(jObj, null);
    if (_equals) {
      jObj = this.createJavaObject(eObj);
      // Under other strategies the new object is left uninitialised, and its fields are filled
      // later through initField.
      boolean _equals_1 = Objects.equal(this.syncer.syncingStrategy, Syncer.SyncingStrategy.EAGER);
      if (_equals_1) {
        this.initObject(jObj, eObj);
      }
    }
    return jObj;
  }
  
  /**
   * Needs a declared no-argument constructor on the Java class; any reflection failure is rethrown
   * unchecked through sneakyThrow.
   */
  private Object createJavaObject(final EObject object) {
    try {
      Class<?> _javaClass = this.getJavaClass(object.eClass().getName());
      Constructor<?> _declaredConstructor = _javaClass.getDeclaredConstructor();
      Object javaObj = _declaredConstructor.newInstance();
      // Both maps are filled before getObject runs initObject, so cyclic references met during
      // initialisation find this object in the map instead of creating another.
      this.syncer.getJavaToEmfMap().put(javaObj, object);
      this.syncer.getEmfToJavaMap().put(object, javaObj);
      // The extent keeps one list of EObjects per EClass, created with the first object of that
      // class.
      if (this.syncer.isEnabledExtent()) {
        List<EObject> _get = this.syncer.getExtent().get(object.eClass());
        boolean _equals = Objects.equal(_get, null);
        if (_equals) {
          this.syncer.getExtent().put(object.eClass(), CollectionLiterals.<EObject>newArrayList(object));
        } else {
          List<EObject> eObjects = this.syncer.getExtent().get(object.eClass());
          eObjects.add(object);
        }
      }
      return javaObj;
    } catch (Throwable _e) {
      throw Exceptions.sneakyThrow(_e);
    }
  }
  
  /**
   * delete a java object
   */
  public void deleteObject(final EObject eObj) {
    // An unmapped EObject is ignored; otherwise both map directions and the extent entry are
    // removed.
    Object jObj = this.syncer.getEmfToJavaMap().get(eObj);
    boolean _notEquals = (!Objects.equal(jObj, null));
    if (_notEquals) {
      this.syncer.getEmfToJavaMap().remove(eObj);
      this.syncer.getJavaToEmfMap().remove(jObj);
      if (this.syncer.isEnabledExtent()) {
        List<EObject> _get = this.syncer.getExtent().get(eObj.eClass());
        _get.remove(eObj);
      }
    }
  }
  
  /**
   * initialize a java object by an eObj, feature by feature
   */
  private Object initObject(final Object jObj, final EObject object) {
    // Covers inherited features too, since eAllStructuralFeatures is used; the result is always
    // null.
    EList<EStructuralFeature> _eAllStructuralFeatures = object.eClass().getEAllStructuralFeatures();
    for (final EStructuralFeature feature : _eAllStructuralFeatures) {
      this.initField(jObj, object, feature.getName());
    }
    return null;
  }
  
  /**
   * initialize a java object by a eObj and a feature name
   */
  public void initField(final Object jObj, final EObject eObj, final String featureName) {
    // Depth is raised before any work, so nested calls made by reference conversion skip the
    // timing update below.
    this.initDepth++;
    final long startTime = System.nanoTime();
    final EStructuralFeature feature = eObj.eClass().getEStructuralFeature(featureName);
    // An unknown feature name changes nothing on the Java object.
    if ((feature != null)) {
      final Member accessorMember = this.util.getAccessor(jObj, featureName);
      final Object jValue = this.util.applyAccessorMember(jObj, accessorMember);
      final Member mutatorMember = this.util.getMutator(jObj, featureName);
      // For a many-valued feature this is a new List of converted elements.
      final Object dirtyValue = this.getFeatureValue(eObj, feature);
      boolean _isMany = feature.isMany();
      if (_isMany) {
        final Collection<Object> collection = ((Collection<Object>) jValue);
        final Collection<Object> dirtyCollection = ((Collection<Object>) dirtyValue);
        // The Java collection from the accessor is emptied and refilled in place, so it must exist
        // and accept changes; no setter is used for many-valued features.
        collection.clear();
        collection.addAll(dirtyCollection);
      } else {
        this.util.applyMutatorMember(jObj, mutatorMember, dirtyValue);
      }
    }
    this.initDepth--;
    if ((this.initDepth == 0)) {
      this.initNanos += (System.nanoTime() - startTime);
    }
  }
  
  private Object getFeatureValue(final EObject it, final EStructuralFeature feature) {
    final long startTime = System.nanoTime();
    Object _xblockexpression = null;
    {
      Object value = null;
      EClassifier _eType = feature.getEType();
      // Only reference-typed features count towards featureDepth and referenceNanos; attributes
      // are timed as part of initNanos alone.
      if ((_eType instanceof EClass)) {
        this.featureDepth++;
      }
      if ((feature != null)) {
        Object _eGet = it.eGet(feature);
        EClassifier _eType_1 = feature.getEType();
        boolean _isMany = feature.isMany();
        Object _convertValue = this.convertValue(_eGet, _eType_1, _isMany);
        value = _convertValue;
      }
      EClassifier _eType_2 = feature.getEType();
      if ((_eType_2 instanceof EClass)) {
        this.featureDepth--;
        if ((this.featureDepth == 0)) {
          this.referenceNanos += (System.nanoTime() - startTime);
        }
      }
      _xblockexpression = value;
    }
    return _xblockexpression;
  }
  
  /**
   * A null feature value stays null; a many-valued one is mapped element by element into a new
   * List, e.g. two referenced EObjects become their two Java counterparts.
   */
  private Object convertValue(final Object eFeatureValue, final EClassifier targetType, final boolean many) {
    Object _xblockexpression = null;
    {
      Object value = null;
      if ((eFeatureValue != null)) {
        Object _xifexpression = null;
        if (many) {
          final Collection<Object> eValue = ((Collection<Object>) eFeatureValue);
          final Functions.Function1<Object, Object> _function = (Object it) -> {
            return this.convertSingleValue(it, targetType, many);
          };
          _xifexpression = IterableExtensions.<Object>toList(IterableExtensions.<Object, Object>map(eValue, _function));
        } else {
          _xifexpression = this.convertSingleValue(eFeatureValue, targetType, many);
        }
        value = _xifexpression;
      }
      _xblockexpression = value;
    }
    return _xblockexpression;
  }
  
  /**
   * The first matching branch wins, in the order EEnum, EDataType, EClass, EMap, then the hook.
   */
  private Object convertSingleValue(final Object eSingleValue, final EClassifier targetType, final boolean many) {
    Object _xblockexpression = null;
    {
      Object value = null;
      boolean matched = false;
      if (!matched) {
        // Enum values become the Java enum constant of the same name; the enum class is found by
        // the EEnum's name, as classes are.
        if (targetType instanceof EEnum) {
          matched=true;
          Class<?> _javaClass = this.getJavaClass(((EEnum)targetType).getName());
          value = Enum.valueOf(((Class) _javaClass), ((Enumerator) eSingleValue).getName());
        }
      }
      if (!matched) {
        // Other data types, such as strings and numbers, are passed through unchanged.
        if (targetType instanceof EDataType) {
          matched=true;
          value = eSingleValue;
        }
      }
      if (!matched) {
        if (targetType instanceof EClass) {
          matched=true;
          // Referenced objects are resolved through getObject, which may create and, under EAGER,
          // initialise them recursively.
          Object _object = this.getObject(((EObject) eSingleValue));
          value = _object;
        }
      }
      if (!matched) {
        if (targetType instanceof EMap) {
          matched=true;
          Object _map = ((EMap<Object, Object>)eSingleValue).map();
          value = _map;
        }
      }
      if (!matched) {
        // Reached only when the type matches no branch above.
        Object _domainSingleValue = this.toDomainSingleJValue(eSingleValue, targetType, many);
        value = _domainSingleValue;
      }
      _xblockexpression = value;
    }
    return _xblockexpression;
  }
  
  /**
   * Extension hook for subclasses; by default the value is returned unchanged.
   */
  protected Object toDomainSingleJValue(final Object eSingleValue, final EClassifier targetType, final boolean isMany) {
    return eSingleValue;
  }
  
  @Pure
  public Map<EObject, Set<String>> getDirtyFeatures() {
    return this.dirtyFeatures;
  }
  
  @Pure
  public Map<EObject, Syncer.ObjectChangeType> getDirtyRootObjects() {
    return this.dirtyRootObjects;
  }
}
