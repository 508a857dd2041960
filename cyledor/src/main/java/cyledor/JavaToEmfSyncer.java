/*
 * Mirrors Java objects as EMF EObjects and keeps them paired through the two maps held by the
 * owning Syncer. sync looks up or creates one EObject per Java object. Under the EAGER strategy it
 * fills every structural feature right away by reading the Java value, either through a configured
 * accessor map or through reflection. convertSingleValue turns that value into an enum literal, a
 * plain data value, or another EObject, which it creates recursively. Any setter, creator or
 * action maps that are configured take the place of the generic steps. Nanosecond counters,
 * guarded by depth counters, time creation, initialization and reference conversion for stats.
 */
package cyledor;

import com.google.common.base.Objects;

import java.lang.reflect.Member;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.BasicEMap;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.BasicInternalEList;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend2.lib.StringConcatenation;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Conversions;
import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.Functions.Function0;
import org.eclipse.xtext.xbase.lib.Functions.Function1;
import org.eclipse.xtext.xbase.lib.Functions.Function2;
import org.eclipse.xtext.xbase.lib.InputOutput;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure2;
import org.eclipse.xtext.xbase.lib.Pure;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaToEmfSyncer {

	/**
	 * The owning Syncer, which supplies the shared Java/EMF maps, the extent, the extent flag and
	 * the syncing strategy.
	 */
	private Syncer syncer;

	/**
	 * Optional; when set, getDbObject's result replaces the Java object both as the map key and as
	 * the Java side of each pairing.
	 */
	@Extension
	private DAOResolver daoResolver;

	// ------------------- executing the mapping using the maps -----------------

	private Map<EClass, Function0<? extends EObject>> classToCreatorMap;

	/**
	 * Outer key is the Java class's simple name, inner key the feature name; once a class has an
	 * entry here, reflection is no longer used for that class.
	 */
	private Map<String, Map<String, Function1<Object, Object>>> classToAccessorMap;

	/**
	 * Outer key is the EClass name; when a class has an entry, the setter looked up by feature
	 * name is applied to every non-null value without a null check, so each feature of that class
	 * needs one.
	 */
	private Map<String, Map<String, Procedure2<EObject, Object>>> classToFeatureSetterMap;

	private EPackage ePackage;

	private Logger logger = LoggerFactory.getLogger(JavaToEmfSyncer.class);

	@Extension
	@Accessors
	private JavaEmfSynchronizerUtil util;

	/**
	 * Without a DAO resolver, the Java objects themselves are the map keys.
	 */
	public JavaToEmfSyncer(Syncer syncer, EPackage pk) {
		this.syncer = syncer;
		this.ePackage = pk;
		this.util = new JavaEmfSynchronizerUtil(pk);
	}
	public JavaToEmfSyncer(Syncer syncer, DAOResolver daoResolver, EPackage pk, int expectedSize) {
		this.syncer = syncer;
		this.daoResolver = daoResolver;
		this.ePackage = pk;
		this.util = new JavaEmfSynchronizerUtil(pk);
	}

	/**
	 * Resets only the counters and the per-object feature-name cache; the Syncer's maps and extent
	 * are cleared by Syncer.reset.
	 */
	public void clear() {
		creationNanos = 0;
		initNanos = 0;
		referenceNanos = 0;
		refDepth = 0;
		initDepth = 0;
		if (objectToFeatureNames != null) {
			objectToFeatureNames.clear();
		}
	}

	private Map<EObject, Set<String>> objectToFeatureNames;

	/**
	 * Each counter accumulates across syncs until clear; the depth counters make only the
	 * outermost nested call add its elapsed time.
	 */
	private long creationNanos = 0;
	private long initNanos = 0;
	private long referenceNanos = 0;
	private int refDepth = 0;
	private int initDepth = 0;

	/**
	 * Attribute time is derived rather than measured: for example, initNanos 5,000,000 and
	 * referenceNanos 2,000,000 print initialization 5.0 ms, attributes 3.0 ms and references 2.0
	 * ms.
	 */
	public CharSequence stats() {
		StringConcatenation _builder = new StringConcatenation();
		_builder.append("----------- STATS -------------");
		_builder.newLine();
		_builder.append("creation of EObjects (ms): ");
		double _divide = (creationNanos / 1000000.0);
		_builder.append(_divide);
		_builder.newLineIfNotEmpty();
		_builder.append("initialization of EObjects (ms): ");
		double _divide_1 = (initNanos / 1000000.0);
		_builder.append(_divide_1);
		_builder.newLineIfNotEmpty();
		_builder.append("\t");
		_builder.append("attribute values (ms): ");
		double _divide_2 = ((initNanos - referenceNanos) / 1000000.0);
		_builder.append(_divide_2, "\t");
		_builder.newLineIfNotEmpty();
		_builder.append("\t");
		_builder.append("references (ms): ");
		double _divide_3 = (referenceNanos / 1000000.0);
		_builder.append(_divide_3, "\t");
		_builder.newLineIfNotEmpty();
		return _builder;
	}

	// ----------- SYNCHRONIZATION -----------

	/**
	 * Reads every feature of each listed EObject again from its mapped Java object. A many-valued
	 * list is emptied first, so that it ends holding exactly the Java collection's elements.
	 */
	public Object synchJavaToEmf(List<EObject> eObjList) {
		for (final EObject eObj : eObjList) {
			// The Java side comes from the reverse map, so each listed EObject must already be
			// paired by this syncer.
			final Object jObj = this.syncer.getEmfToJavaMap().get(eObj);
			for (final EStructuralFeature stFeature : eObj.eClass().getEAllStructuralFeatures()) {
				// Clearing is needed because convertValue appends into the existing list; without
				// it, each incremental sync would duplicate the elements.
				if (stFeature.isMany()) {
					((Collection<?>) eObj.eGet(stFeature)).clear();
				}
				// For a many-valued feature, eGet now returns the emptied list, which convertValue
				// fills in place.
				initFeature(eObj, jObj, stFeature, eObj.eGet(stFeature));
			}
		}
		return null;
	}

	/**
	 * Returns one EObject per element, in iteration order, whether it was found or newly created.
	 * An empty collection yields an empty list but still marks the syncer synced.
	 */
	public List<EObject> sync(Collection<?> objectCol) {
		EObject firstEObj = null;
		List<EObject> initializedEObjects = CollectionLiterals.<EObject>newArrayList();
		EClass ec = null;
		Function0<? extends EObject> creator = null;

		boolean _isEmpty = objectCol.isEmpty();
		boolean _not = (!_isEmpty);
		if (_not) {
			// The EClass is taken only from the first element, so every element is mapped to that
			// same EClass.
			ec = util.getEClass(((Object[])Conversions.unwrapArray(objectCol, Object.class))[0]);
			// A creator is used only when a creator map exists and has an entry for this EClass.
			if (classToCreatorMap != null) {
				creator = this.classToCreatorMap.get(ec);
			}
		}
		for (final Object javaObject : objectCol) {
			if (creator == null) {

				initializedEObjects.add(getOrCreateEObject(javaObject, ec));
			} else {

				initializedEObjects.add(getOrCreateEObject(javaObject, ec, creator));
			}
		}

		syncer.setSynced(true);
		return initializedEObjects;
	}


	/**
	 * An already-mapped object is returned as it is, without re-reading its features. Under LAZY,
	 * a new EObject is left with its EMF defaults.
	 */
	private EObject getOrCreateEObject(Object o, EClass ec) {
		Object key = o;
		if (daoResolver != null) {
			key = this.daoResolver.getDbObject(o);
		}
		EObject eObj = this.syncer.getJavaToEmfMap().get(key);
		if (eObj == null) {
			// Entry doesn't exist, create EObject
			eObj = createEObject(key, ec);

			// Initialize attributes of created EObject if eager strategy is
			// enabled
			if (Objects.equal(this.syncer.syncingStrategy, Syncer.SyncingStrategy.EAGER)) {
				initEObject(eObj, key);
			}
		}
		return eObj;
	}

	private EObject getOrCreateEObject(Object o, EClass ec, Function0<? extends EObject> creator) {
		Object key = o;
		if (daoResolver != null) {
			key = daoResolver.getDbObject(o);
		}
		EObject eObj = this.syncer.getJavaToEmfMap().get(key);
		if (eObj == null) {
			// Entry doesn't exist, create EObject
			eObj = createEObject(key, ec, creator);
			// Initialize attributes of created EObject if eager strategy is enabled
			if (Objects.equal(this.syncer.syncingStrategy, Syncer.SyncingStrategy.EAGER)) {
				initEObject(eObj, key);
			}
		}
		return eObj;
	}

	/**
	 * Registers the new EObject in both maps before any initialization. When the extent is
	 * enabled, it also appends the object to a per-EClass list, which is created on first use.
	 */
	private EObject createEObject(Object o, EClass ec) {
		long start = System.nanoTime();
		EObject eObj = EcoreUtil.create(ec);

		// store mapping between objects
		this.syncer.getJavaToEmfMap().put(o, eObj);
		this.syncer.getEmfToJavaMap().put(eObj, o);

		// The extent key is the ec passed in, not a class read back from the new object.
		if (this.syncer.isEnabledExtent()) {
			List<EObject> eObjList = this.syncer.getExtent().get(ec);
			if (eObjList == null) {

				List<EObject> newList = CollectionLiterals.<EObject>newArrayList(eObj);
				this.syncer.getExtent().put(ec, newList);
			} else {
				eObjList.add(eObj);
			}
		}

		long stop = System.nanoTime();
		creationNanos += (stop - start);
		return eObj;
	}

	/**
	 * Same as the other overload, except the instance comes from the creator. The passed ec is
	 * still the extent key even if the creator returns a different class.
	 */
	private EObject createEObject(Object o, EClass ec, Function0<? extends EObject> creator) {
		long start = System.nanoTime();

		EObject eObj = creator.apply();

		// store mapping between objects
		this.syncer.getJavaToEmfMap().put(o, eObj);
		this.syncer.getEmfToJavaMap().put(eObj, o);

		// add instance to extent
		if (this.syncer.isEnabledExtent()) {
			List<EObject> eObjList = this.syncer.getExtent().get(ec);
			if (eObjList == null) {
				List<EObject> newList = CollectionLiterals.<EObject>newArrayList(eObj);
				this.syncer.getExtent().put(ec, newList);
			} else {
				eObjList.add(eObj);
			}
		}

		long stop = System.nanoTime();
		creationNanos += (stop - start);
		return eObj;
	}

	/**
	 * Looks the object up directly, without applying the DAO resolver. It removes the pair from
	 * both maps and, with the extent on, removes the object from the list under its eClass().
	 */
	public void deleteEObject(Object jObj) {
		// find EObject for the Java object and delete it
		EObject eObj = this.syncer.getJavaToEmfMap().get(jObj);
		if (eObj != null) {

			this.syncer.getEmfToJavaMap().remove(eObj);
			this.syncer.getJavaToEmfMap().remove(jObj);

			if (this.syncer.isEnabledExtent()) {
				List<EObject> objList = this.syncer.getExtent().get(eObj.eClass());
				objList.remove(eObj);
			}
		}
	}

	/**
	 * Iterates getEAllStructuralFeatures, so inherited features are filled too. A null Java value
	 * leaves the feature at its EMF default.
	 */
	private EObject initEObject(EObject eObj, Object jObj) {
		long start = System.nanoTime();
		initDepth = (initDepth + 1);
		EClass eClass = eObj.eClass();
		EList<EStructuralFeature> _eAllStructuralFeatures = eClass.getEAllStructuralFeatures();
		for (final EStructuralFeature stFeature : _eAllStructuralFeatures) {
			{
				// The current value matters for many-valued features, whose converted elements are
				// added into this same live EMF list.
				Object currentEValue = eObj.eGet(stFeature);
				final Object value = javaFeatureValue(jObj, stFeature, currentEValue);
				if ((value != null)) {
					Map<String, Procedure2<EObject, Object>> classToFeatureSetter = null;
					if (classToFeatureSetterMap != null) {
						classToFeatureSetter = this.classToFeatureSetterMap.get(eClass.getName());
					}
					if ((classToFeatureSetter != null)) {
						Procedure2<EObject, Object> setter = classToFeatureSetter.get(stFeature.getName());
						setter.apply(eObj, value);
					} else {
						// Many-valued results were already added into the EMF list, so only
						// single-valued features need eSet.
						if (((stFeature != null) && (!stFeature.isMany()))) {
							eObj.eSet(stFeature, value);
						}
					}
				}
			}
		}

		initDepth = (initDepth - 1);
		if ((initDepth == 0)) {
			long stop = System.nanoTime();
			initNanos += (stop - start);
		}
		return eObj;
	}

	/**
	 * Refreshes a single feature and returns the converted value. For a many-valued feature that
	 * return value is the EMF list itself, after the new elements have been appended.
	 */
	public Object initFeature(EObject eObj, Object jObj, EStructuralFeature stFeature, Object currentEValue) {
		Object newFeatureValue = null;
		long start = System.nanoTime();

		// Shares initDepth with initEObject, so a call nested inside an initialization is not
		// timed twice.
		initDepth = (initDepth + 1);
		final Object value = javaFeatureValue(jObj, stFeature, currentEValue);
		if (((value != null) && (!stFeature.isMany()))) {
			eObj.eSet(stFeature, value);
		}

		newFeatureValue = value;

		initDepth = (initDepth - 1);
		if ((initDepth == 0)) {
			long stop = System.nanoTime();
			initNanos += (stop - start);
		}
		return newFeatureValue;
	}

	/**
	 * When the class has an accessor map but no entry for the feature, it prints an error and
	 * returns null. Otherwise reflection through util finds and invokes an accessor. A null Java
	 * value is returned as null without conversion.
	 */
	private Object javaFeatureValue(Object jObj, EStructuralFeature stFeature, Object currentEValue) {
		Object value = null;
		Object jValue = null;
		Map<String, Function1<Object, Object>> accessorMap = null;

		if (this.classToAccessorMap != null) {
			// The lookup uses the simple name, so two classes with the same simple name in
			// different packages share one accessor map.
			accessorMap = this.classToAccessorMap.get(jObj.getClass().getSimpleName());
		}
		if (accessorMap != null) {
			Function1<Object, Object> accessor = accessorMap.get(stFeature.getName());
			if ((accessor != null)) {
				// use the known getter
				jValue = accessor.apply(jObj);
			} else {
				StringConcatenation _builder = new StringConcatenation();
				_builder.append("ERROR: the map of accessors for Java classes is not complete - missing method for ");
				_builder.append(stFeature.getName());
				InputOutput.<String>println(_builder.toString());
			}

		} else {
			// Java reflection by default
			Member accessor = util.getAccessor(jObj, stFeature.getName());
			jValue = util.applyAccessorMember(jObj, accessor);
		}

		if ((jValue != null)) {
			value = convertFeatureValue(jObj, stFeature, jValue, currentEValue);
		}

		return value;

	}

	/**
	 * Only EClass-typed features count toward reference time; the outermost one adds the elapsed
	 * time covering its nested conversions.
	 */
	private Object convertFeatureValue(Object jObj, EStructuralFeature stFeature, Object jValue, Object currentEValue) {
		long start = System.nanoTime();
		Object eValue = null;

		EClassifier _eType = stFeature.getEType();
		if ((_eType instanceof EClass)) {
			refDepth = (refDepth + 1);
		}

		if ((stFeature != null)) {
			eValue = convertValue(jValue, stFeature.getEType(), stFeature.isMany(), currentEValue);
		}

		EClassifier _eType_1 = stFeature.getEType();
		if ((_eType_1 instanceof EClass)) {
			refDepth = (refDepth - 1);
			if ((refDepth == 0)) {
				long stop = System.nanoTime();
				referenceNanos += (stop - start);
			}
		}

		return eValue;
	}


	/**
	 * For many-valued features, jValue must be a Collection and currentEValue the current EMF list,
	 * and each converted element must be an EObject.
	 */
	private Object convertValue(Object jValue, EClassifier targetType, boolean many, Object currentEValue) {
		// For example, a Java list [a, b] with an EClass element type appends two EObjects to
		// currentEValue and returns that same list.
		Object result = null;
		if (many) {

			// many feature: converted values are added to the current EMF collection
			final Collection<?> jCol = ((Collection<?> ) jValue);
			Collection<EObject> eCol = ((Collection<EObject>) currentEValue);

			jCol.forEach(jSingleVal -> eCol.add((EObject) convertSingleValue(jSingleVal, targetType, many)));
			result = eCol;
		} else {
			result = convertSingleValue(jValue, targetType, many);
		}
		return result;
	}

	/**
	 * EEnum is tested before EDataType because EEnum is a subtype of EDataType; in the reverse
	 * order, enum values would pass through unconverted.
	 */
	private Object convertSingleValue(Object o, EClassifier targetType, boolean many) {
		Object eSingleValue = null;
		boolean unmapped = true;
		if ((targetType instanceof EEnum)) {
			unmapped = false;
			// The Java value's toString must equal an enum literal's name.
			eSingleValue = ((EEnum) targetType).getEEnumLiteral(o.toString()).getInstance();
		}
		if (unmapped && (targetType instanceof EDataType)) {
			unmapped = false;
			eSingleValue = o;
		}
		if (unmapped && (targetType instanceof EClass)) {
			unmapped = false;

			// Recursive; under EAGER this also initializes the referenced object, so the whole
			// reachable Java graph gets mirrored.
			eSingleValue = getOrCreateEObject(o, ((EClass) targetType));
		}
		if (unmapped && (targetType instanceof EMap<?, ?>)) {
			unmapped = false;
			eSingleValue = new BasicEMap<Object, Object>(((Map<? extends Object, ? extends Object>) o));
		}
		
		if (unmapped) {
			// Reached only when no earlier branch matched; subclasses can override the hook below.
			eSingleValue = toDomainSingleEValue(o, targetType, many);
		}
		return eSingleValue;
	}

	/**
	 * Default pass-through conversion for target types none of the branches above handle.
	 */
	protected Object toDomainSingleEValue(Object jSingleValue, EClassifier targetType, boolean isMany) {
		return jSingleValue;
	}

	/**
	 * Runs the action registered under the EClass name and feature name, and returns its result.
	 * classToFeatureActionMap must be set before the call, since it is dereferenced directly. A
	 * missing entry prints an error and returns null.
	 */
	public Object initFeatureWithAction(EObject eObj, Object jObj, String featureName) {
		Object featureValue = null;

		Map<String, Function2<EObject, Object, Object>> featureToAction = classToFeatureActionMap.get(eObj.eClass().getName());
		if ((featureToAction != null)) {
			Function2<EObject, Object, Object> fun = featureToAction.get(featureName);
			if ((fun != null)) {

				if ((eObj == null)) {
					InputOutput.<String>println("error in eObj");
				}
				if ((jObj == null)) {
					InputOutput.<String>println("error in jObj");
				}
				featureValue = fun.apply(eObj, jObj);
			} else {
				StringConcatenation _builder = new StringConcatenation();
				_builder.append("ERROR: MAPPING NOT COMPLETE (missing action for ");
				_builder.append(eObj.eClass().getName());
				_builder.append("::");
				_builder.append(featureName);
				InputOutput.<String>println(_builder.toString());
			}


		} else {
			StringConcatenation _builder_1 = new StringConcatenation();
			_builder_1.append("ERROR: MAPPING NOT COMPLETE (missing action for ");
			_builder_1.append(eObj.eClass().getName());
			_builder_1.append("::");
			_builder_1.append(featureName);
			InputOutput.<String>println(_builder_1.toString());
		}

		return featureValue;
	}

	/**
	 * Converts a standalone value. Null gives null; a Collection gives a new list of converted
	 * elements; a Map gives null; anything else is converted singly. Unlike convertValue, it never
	 * appends into an EObject's list.
	 */
	public Object asEValue(Object jValue, EClassifier targetType) {
		Object eValue = null;
		if ((jValue != null)) {
			if (jValue instanceof Collection<?>) {
				final Collection<?> jCol = ((Collection<?> ) jValue);
				

				// A fresh list, not owned by any EObject.
				final BasicInternalEList<Object> eCol = new BasicInternalEList<Object>(Object.class);
				jCol.forEach(o -> eCol.add(convertSingleValue(o, targetType, true)));


				eValue = eCol;
			} else {
				if (jValue instanceof Map<?, ?>) {
				} else {

					eValue = convertSingleValue(jValue, targetType, false);
				}
			}

		}
		return eValue;
	}

	@Pure
	public JavaEmfSynchronizerUtil getUtil() {
		return this.util;
	}

	public void setUtil(final JavaEmfSynchronizerUtil util) {
		this.util = util;
	}

	@Pure
	public Map<String, Map<String, Function2<EObject, Object, Object>>> getClassToFeatureActionMap() {
		return this.classToFeatureActionMap;
	}

	public void setClassToFeatureActionMap(
			final Map<String, Map<String, Function2<EObject, Object, Object>>> classToFeatureActionMap) {
		this.classToFeatureActionMap = classToFeatureActionMap;
	}

	@Accessors
	private Map<String, Map<String, Function2<EObject, Object, Object>>> classToFeatureActionMap;
}
