package ralvovel.clikt

// e.g. with `Example.Companion::class.java` and this function it returns `Example`
fun <T: Any> unwrapCompanionClass(ofClass: Class<T>): Class<*> {
    // Returns the enclosing class only when that class's object instance has class ofClass;
    // otherwise returns ofClass.
    return ofClass.enclosingClass?.takeIf {
        ofClass.enclosingClass.kotlin.objectInstance?.javaClass == ofClass
    } ?: ofClass
}
