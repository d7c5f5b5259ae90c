package ralvovel.clikt

import kotlin.reflect.full.companionObject

// e.g. with `Example.Companion::class.java` and this function it returns `Example`
fun <T: Any> unwrapCompanionClass(ofClass: Class<T>): Class<*> {
    // Returns the enclosing class only when that class's companion object has class ofClass;
    // otherwise returns ofClass.
    return ofClass.enclosingClass?.takeIf {
        ofClass.enclosingClass.kotlin.companionObject?.java == ofClass
    } ?: ofClass
}
