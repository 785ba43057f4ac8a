// Cloud code: keeps searchText, the lowercased words of an item's text, on every save.
// The app searches with whereContainedIn("searchText", typed words lowercased, split on spaces).

// fields: text fields of the item itself; pointers: { pointerKey: [text fields of the target] }.
const SEARCH_FIELDS = {
  journal: { fields: ['name', 'notes', 'linenNotes'], pointers: { designer: ['name'] } },
  chart: { fields: ['name', 'notes'], pointers: { designer: ['name'] } },
  thread_inventory: { fields: ['name', 'notes'], pointers: { thread: ['name', 'number', 'maker', 'fiber'] } },
  linen: { fields: ['name', 'thread_count', 'cut', 'notes'], pointers: { maker: ['name'] } },
  embellishment: { fields: ['name', 'itemNumber', 'maker', 'type', 'notes'], pointers: {} },
};

function words(texts) {
  const seen = [];
  for (const text of texts) {
    if (text === undefined || text === null) continue;
    for (const word of String(text).toLowerCase().split(/\s+/)) {
      if (word && !seen.includes(word)) seen.push(word);
    }
  }
  return seen;
}

async function setSearchText(request, { fields, pointers }) {
  const object = request.object;
  const texts = fields.map((key) => object.get(key));
  for (const [key, targetFields] of Object.entries(pointers)) {
    const target = object.get(key);
    if (!target) continue;
    try {
      const fetched = await new Parse.Query(target.className).get(target.id, { useMasterKey: true });
      targetFields.forEach((field) => texts.push(fetched.get(field)));
    } catch (e) {
      // A dangling pointer adds nothing to the search words.
    }
  }
  object.set('searchText', words(texts));
}

for (const [className, spec] of Object.entries(SEARCH_FIELDS)) {
  Parse.Cloud.beforeSave(className, (request) => setSearchText(request, spec));
}
