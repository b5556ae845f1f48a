package com.ibm.ive.exml.parser;

/**
 * NSDeclaration is a stack management
 * that helps determining namespace URI.
 * 
 * Each element projects its namespace declaration
 * over this instance.  When an element's tag is closed,
 * the associated NSDeclaration is deleted.
 * 
 *
 */
class NSDeclaration {
  String tagNameOwner;
  NSDeclaration parent;
  String[][] declarations;
  String defaultNS;
  int elementCount;

  /**
   * The declaration array grows by this many entries at a time.
   */
  static int CapacityIncrement = 5;
  
  /**
   * Creates the base of the stack.
   * I.e., root element should call this constructor.
   */
  NSDeclaration() {
    tagNameOwner = null;
    parent = null;
    elementCount = 0;
    declarations = null;
    defaultNS = null;
  }

  /**
   * Adds an element.
   * All non-root element of the tree should call this.
   * The number of element should be equals to the depth
   * of the XML tree.
   */
  NSDeclaration(String tagNameOwner, NSDeclaration parent) {
    // defaultNS stays null, so default-namespace lookups fall through to the parent.
    this.tagNameOwner = tagNameOwner;
    this.parent = parent;
    this.elementCount = 0;
    this.declarations = null;
  }

  void addDeclaration(String prefix, String uri) {
    // An empty prefix also sets the default namespace for this scope.
    if (prefix.length()==0) this.defaultNS = uri;
    // The first declaration allocates the array, and later ones grow it only when it is full.
    if (elementCount==0 || elementCount==declarations.length) grow();
    declarations[elementCount++] = new String[]{prefix,uri};
  }

  private void grow() {
    String[][] newDecl = new String[elementCount+CapacityIncrement][2];
    if (declarations!=null)
      System.arraycopy(declarations, 0, newDecl, 0, elementCount);
    declarations = newDecl;
  }

  /**
   * Returns all the prefixes and uris declared
   * at the current list.
   */
  String[][] getPrefixesAndUris() {
    // Returns a copy trimmed to the used entries, or null when nothing was declared.
    if (declarations!=null) {
      String[][] newDecl = new String[elementCount][2];
      System.arraycopy(declarations, 0, newDecl, 0, elementCount);
      return newDecl;
    }
    return null;
  }

  String getUriFor(String prefix) {
    if (prefix.length()==0) return getDefaultNS();
    return primGetUriFor(prefix);
  }

  String getDefaultNS() {
    if (defaultNS!=null) return defaultNS;
    if (parent!=null) {
      return parent.getDefaultNS();
    }
    return null;
  }

  /**
   * Searches this scope first and then the parents. Within a scope the earliest match wins, and
   * null means the prefix is unbound everywhere.
   */
  private String primGetUriFor(String prefix) {
    if (declarations!=null) {
      for (int i=0; i<elementCount; i++) {
        if (prefix.equals(declarations[i][0])) {
          return declarations[i][1];
        }
      }
    }
    if (parent!=null) {
      return parent.primGetUriFor(prefix);
    }
    return null;
  }
}
