/*
 * Resolves, for a Java object and an EMF feature name, the reflective member that reads, writes or
 * tests that feature, and then applies it. Lookups go from getAccessor, getMutator or getIsSet to
 * their find methods, which scan the object's runtime class. Results are kept in three maps, keyed
 * first by fully qualified class name and then by feature name, and shared by all callers of one
 * instance. Accessors and mutators are only found when the class declares a field named exactly as
 * the feature. The apply methods accept a null member and then do nothing, so a feature with no
 * Java member is quietly neither read nor written.
 */
package cyledor;

import com.google.common.base.Objects;

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend2.lib.StringConcatenation;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Conversions;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.Pair;
import org.eclipse.xtext.xbase.lib.Pure;

/**
 * Reflection helpers that find and call Java getters, setters and isSet methods by feature name,
 * cached per class name.
 */
@SuppressWarnings("all")
public class JavaEmfSynchronizerUtil {
  /**
   * Only found members are stored here, so a feature with no getter is searched again on every
   * call.
   */
  private final Map<String, Map<String, Member>> accessorCache = CollectionLiterals.<String, Map<String, Member>>newHashMap();
  
  /**
   * Same layout as accessorCache, but a lookup that found nothing is also stored, as a null value.
   */
  private final Map<String, Map<String, Member>> isSetCache = CollectionLiterals.<String, Map<String, Member>>newHashMap();
  
  /**
   * Same layout and same no-null rule as accessorCache, holding setters and public fields.
   */
  private final Map<String, Map<String, Member>> mutatorCache = CollectionLiterals.<String, Map<String, Member>>newHashMap();
  
  /**
   * Read only by getEClass, which resolves Java classes against this package by simple name.
   */
  @Accessors
  private EPackage pk;
  
  public JavaEmfSynchronizerUtil(final EPackage pk) {
    this.pk = pk;
  }
  
  /**
   * True for null, an empty collection, "", a zero Double, Long or Integer, or false; any other
   * type counts as non-default.
   */
  public boolean isDefaultValue(final Object jValue) {
    // The first block sets _or for null or an empty collection; a non-empty list such as [1]
    // leaves _or false and, matching none of the types below, ends as non-default.
    boolean originNull = false;
    boolean _or = false;
    if ((jValue == null)) {
      _or = true;
    } else {
      boolean _and = false;
      boolean _and_1 = false;
      if (!(jValue instanceof Collection)) {
        _and_1 = false;
      } else {
        boolean _isEmpty = ((Collection<?>) jValue).isEmpty();
        _and_1 = _isEmpty;
      }
      if (!_and_1) {
        _and = false;
      } else {
        _and = true;
      }
      _or = _and;
    }
    if (_or) {
      originNull = true;
    } else {
      if ((jValue instanceof String)) {
        boolean _equals = Objects.equal(jValue, "");
        originNull = _equals;
      } else {
        // Compared with ==, so -0.0 also counts as default, while NaN does not.
        if ((jValue instanceof Double)) {
          boolean _equals_1 = (((Double) jValue).doubleValue() == 0.0);
          originNull = _equals_1;
        } else {
          if ((jValue instanceof Long)) {
            boolean _equals_2 = ((((Long) jValue)).longValue() == 0);
            originNull = _equals_2;
          } else {
            if ((jValue instanceof Integer)) {
              boolean _equals_3 = ((((Integer) jValue)).intValue() == 0);
              originNull = _equals_3;
            } else {
              // Only false is default; a true value makes originNull false.
              if ((jValue instanceof Boolean)) {
                boolean _not = (!(((Boolean)jValue)).booleanValue());
                originNull = _not;
              }
            }
          }
        }
      }
    }
    return originNull;
  }
  
  /**
   * Strips a leading "get" and lowercases the next character, e.g. "getName" gives "name"; other
   * names are kept as they are.
   */
  public String getMemberName(final String memberName) {
    String _xifexpression = null;
    // The prefix test is case-sensitive: "GetName" is returned unchanged, while any name starting
    // with get, such as "getter", is cut to "ter".
    boolean _startsWith = memberName.startsWith("get");
    if (_startsWith) {
      _xifexpression = this.decapitalize(memberName.substring(3, memberName.length()));
    } else {
      _xifexpression = memberName;
    }
    return _xifexpression;
  }
  
  /**
   * Returns null and "" as given; otherwise only the first character is lowered, so "URL" becomes
   * "uRL".
   */
  private String decapitalize(final String string) {
    if ((string == null)) {
      return string;
    }
    int _length = string.length();
    boolean _equals = (_length == 0);
    if (_equals) {
      return string;
    }
    char[] _charArray = string.toCharArray();
    char c = _charArray[0];
    char _lowerCase = Character.toLowerCase(c);
    _charArray[0] = _lowerCase;
    return new String(_charArray);
  }
  
  /**
   * A simple name with no matching classifier gives null, since casting null succeeds; a nested
   * class Outer.Inner is looked up as "Inner".
   */
  public EClass getEClass(final Object jObj) {
    // Looks up the EClassifier by the Java simple class name and casts it, so a non-class
    // classifier throws.
    return ((EClass) this.pk.getEClassifier(jObj.getClass().getSimpleName()));
  }
  
  /**
   * Returns the isSet method for the feature, reading and filling isSetCache; the first call for a
   * class creates its inner map holding just this feature.
   */
  public Member getIsSet(final Object jObj, final String feature) {
    Member _xblockexpression = null;
    {
      Member accessor = null;
      final Map<String, Member> accessorMap = this.isSetCache.get(jObj.getClass().getName());
      Member _xifexpression = null;
      if ((accessorMap == null)) {
        // Unlike the accessor and mutator caches, a null result is cached here too; it is looked
        // up again later because a null entry reads as a miss.
        Member _findIsSetMember = this.findIsSetMember(jObj, feature);
        accessor = _findIsSetMember;
        Pair<String, Member> _mappedTo = Pair.<String, Member>of(feature, accessor);
        this.isSetCache.put(jObj.getClass().getName(), CollectionLiterals.<String, Member>newHashMap(_mappedTo));
      } else {
        Member _get = accessorMap.get(feature);
        accessor = _get;
        Member _xifexpression_1 = null;
        boolean _equals = Objects.equal(accessor, null);
        if (_equals) {
          Member _findIsSetMember_1 = this.findIsSetMember(jObj, feature);
          accessor = _findIsSetMember_1;
          // A repeated miss stores null over null, so the scan of declared methods runs again on
          // each call for a feature without an isSet method.
          _xifexpression_1 = accessorMap.put(feature, accessor);
        }
        _xifexpression = _xifexpression_1;
      }
      _xblockexpression = accessor;
    }
    return _xblockexpression;
  }
  
  /**
   * Returns the public field or getter that reads the feature, or null; findAccessorMember decides
   * which.
   */
  public Member getAccessor(final Object jObj, final String feature) {
    Member _xblockexpression = null;
    {
      Member accessor = null;
      // Cache key is the fully qualified class name, then the feature name; null results are not
      // stored.
      final Map<String, Member> accessorMap = this.accessorCache.get(jObj.getClass().getName());
      Member _xifexpression = null;
      if ((accessorMap == null)) {
        Member _findAccessorMember = this.findAccessorMember(jObj, feature);
        accessor = _findAccessorMember;
        Member _xifexpression_1 = null;
        // When the first lookup for a class finds nothing, no inner map is created, so the next
        // call for that class takes this branch again.
        if ((accessor != null)) {
          Pair<String, Member> _mappedTo = Pair.<String, Member>of(feature, accessor);
          this.accessorCache.put(jObj.getClass().getName(), CollectionLiterals.<String, Member>newHashMap(_mappedTo));
        }
        _xifexpression = _xifexpression_1;
      } else {
        Member _get = accessorMap.get(feature);
        accessor = _get;
        Member _xifexpression_2 = null;
        boolean _equals = Objects.equal(accessor, null);
        if (_equals) {
          Member _findAccessorMember_1 = this.findAccessorMember(jObj, feature);
          accessor = _findAccessorMember_1;
          Member _xifexpression_3 = null;
          if ((accessor != null)) {
            _xifexpression_3 = accessorMap.put(feature, accessor);
          }
          _xifexpression_2 = _xifexpression_3;
        }
        _xifexpression = _xifexpression_2;
      }
      _xblockexpression = accessor;
    }
    return _xblockexpression;
  }
  
  /**
   * Mirrors getAccessor over mutatorCache; the result goes to applyMutatorMember, which does
   * nothing for null.
   */
  public Member getMutator(final Object jObj, final String feature) {
    Member _xblockexpression = null;
    {
      Member mutator = null;
      final Map<String, Member> mutatorMap = this.mutatorCache.get(jObj.getClass().getName());
      Member _xifexpression = null;
      if ((mutatorMap == null)) {
        Member _findMutatorMember = this.findMutatorMember(jObj, feature);
        mutator = _findMutatorMember;
        Member _xifexpression_1 = null;
        if ((mutator != null)) {
          Pair<String, Member> _mappedTo = Pair.<String, Member>of(feature, mutator);
          this.mutatorCache.put(jObj.getClass().getName(), CollectionLiterals.<String, Member>newHashMap(_mappedTo));
        }
        _xifexpression = _xifexpression_1;
      } else {
        Member _get = mutatorMap.get(feature);
        mutator = _get;
        Member _xifexpression_2 = null;
        boolean _equals = Objects.equal(mutator, null);
        if (_equals) {
          Member _findMutatorMember_1 = this.findMutatorMember(jObj, feature);
          mutator = _findMutatorMember_1;
          Member _xifexpression_3 = null;
          if ((mutator != null)) {
            _xifexpression_3 = mutatorMap.put(feature, mutator);
          }
          _xifexpression_2 = _xifexpression_3;
        }
        _xifexpression = _xifexpression_2;
      }
      _xblockexpression = mutator;
    }
    return _xblockexpression;
  }
  
  /**
   * Returns null when no declared method matches; for feature "name", methods "isSetName" and
   * "issetname" both match.
   */
  public Method findIsSetMember(final Object jObj, final String feature) {
    final Class<?> clazz = jObj.getClass();
    final Method[] methods = clazz.getDeclaredMethods();
    final Functions.Function1<Method, Boolean> _function = (Method it) -> {
      String _name = it.getName();
      StringConcatenation _builder = new StringConcatenation();
      _builder.append("isSet");
      _builder.append(feature);
      return Boolean.valueOf(_name.equalsIgnoreCase(_builder.toString()));
    };
    // Matching ignores case and only looks at methods declared on the class itself, not inherited
    // ones.
    final Method accessor = IterableExtensions.<Method>findFirst(((List<Method>)Conversions.doWrapArray(methods)), _function);
    return accessor;
  }
  
  /**
   * getDeclaredField sees only fields declared on the runtime class itself, so a field inherited
   * from a superclass throws NoSuchFieldException here and the result is null.
   */
  public Member findAccessorMember(final Object jObj, final String feature) {
    Member accessMember = null;
    Field featureField = null;
    try {
      Class<?> _class = jObj.getClass();
      // A field named exactly as the feature is required; with no such field the result is null
      // even if a getter exists.
      Field _declaredField = _class.getDeclaredField(feature);
      featureField = _declaredField;
    } catch (final Throwable _t) {
      if (_t instanceof NoSuchFieldException) {
        // no such field: featureField stays null
      } else {
        // Other failures, such as a SecurityException, are rethrown unchecked as they are, not
        // wrapped.
        throw Exceptions.sneakyThrow(_t);
      }
    }
    if ((featureField != null)) {
      int _modifiers = featureField.getModifiers();
      boolean _isPublic = Modifier.isPublic(_modifiers);
      if (_isPublic) {
        // A public field is used directly; otherwise the first declared method matching
        // "get"+feature, ignoring case, is used.
        accessMember = featureField;
      } else {
        Method[] _declaredMethods = jObj.getClass().getDeclaredMethods();
        final Functions.Function1<Method, Boolean> _function = (Method it) -> {
          String _name = it.getName();
          StringConcatenation _builder = new StringConcatenation();
          _builder.append("get");
          _builder.append(feature);
          return Boolean.valueOf(_name.equalsIgnoreCase(_builder.toString()));
        };
        // Only the name is compared, so the first match is taken whatever its parameters, and
        // getDeclaredMethods returns methods in no specified order.
        accessMember = IterableExtensions.<Method>findFirst(((List<Method>)Conversions.doWrapArray(_declaredMethods)), _function);
      }
    }
    return accessMember;
  }
  
  /**
   * Returns the public field or setter that writes the feature, or null when the class declares no
   * field of that name.
   */
  public Member findMutatorMember(final Object jObj, final String feature) {
    Member mutatorMember = null;
    Field featureField = null;
    try {
      Class<?> _class = jObj.getClass();
      // Same lookup rules as the accessor, with "set" in place of "get".
      Field _declaredField = _class.getDeclaredField(feature);
      featureField = _declaredField;
    } catch (final Throwable _t) {
      if (_t instanceof NoSuchFieldException) {
        // no such field: featureField stays null
      } else {
        throw Exceptions.sneakyThrow(_t);
      }
    }
    if ((featureField != null)) {
      int _modifiers = featureField.getModifiers();
      boolean _isPublic = Modifier.isPublic(_modifiers);
      if (_isPublic) {
        mutatorMember = featureField;
      } else {
        Method[] _declaredMethods = jObj.getClass().getDeclaredMethods();
        final Functions.Function1<Method, Boolean> _function = (Method it) -> {
          String _name = it.getName();
          StringConcatenation _builder = new StringConcatenation();
          _builder.append("set");
          _builder.append(feature);
          return Boolean.valueOf(_name.equalsIgnoreCase(_builder.toString()));
        };
        mutatorMember = IterableExtensions.<Method>findFirst(((List<Method>)Conversions.doWrapArray(_declaredMethods)), _function);
      }
    }
    return mutatorMember;
  }
  
  /**
   * Reads the feature from jObj; a null accessor gives null, just as a feature whose value is null
   * does.
   */
  public Object applyAccessorMember(final Object jObj, final Member accessor) {
    try {
      Object _xblockexpression = null;
      {
        Object result = null;
        if ((accessor != null)) {
          Object accessorResult = null;
          if ((accessor instanceof Field)) {
            // Field.get boxes primitive values, so an int field comes back as an Integer.
            Object _get = ((Field)accessor).get(jObj);
            accessorResult = _get;
          } else {
            // Getters are invoked with no arguments.
            Object _invoke = ((Method) accessor).invoke(jObj, null);
            accessorResult = _invoke;
          }
          result = accessorResult;
        }
        _xblockexpression = result;
      }
      return _xblockexpression;
    } catch (Throwable _e) {
      // Reflection failures are rethrown unchecked as they are, so an exception thrown inside a
      // getter arrives wrapped in InvocationTargetException.
      throw Exceptions.sneakyThrow(_e);
    }
  }
  
  /**
   * Writes jValue into the feature; a null mutator writes nothing and returns null, which is how
   * the syncer's initField skips features with no Java member.
   */
  public Object applyMutatorMember(final Object jObj, final Member mutator, final Object jValue) {
    try {
      Object _xblockexpression = null;
      {
        Object result = null;
        if ((mutator != null)) {
          Object mutatorResult = null;
          // Field writes yield a null result; method calls return whatever the setter returns.
          if ((mutator instanceof Field)) {
            ((Field)mutator).set(jObj, jValue);
          } else {
            // jValue is passed as the one argument, so the chosen setter must take exactly one
            // parameter whose type accepts it.
            Object _invoke = ((Method) mutator).invoke(jObj, jValue);
            mutatorResult = _invoke;
          }
          result = mutatorResult;
        }
        _xblockexpression = result;
      }
      return _xblockexpression;
    } catch (Throwable _e) {
      throw Exceptions.sneakyThrow(_e);
    }
  }
  
  @Pure
  public EPackage getPk() {
    return this.pk;
  }
  
  /**
   * Changing pk only affects getEClass; the member caches are keyed by class name and do not
   * depend on it.
   */
  public void setPk(final EPackage pk) {
    this.pk = pk;
  }
}
