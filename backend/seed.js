// Seeds the local Parse Server (must be running, see start.sh) with the master key: the schema of
// every class the app uses (Parse Server's default permissions), ParseConfig TrialDays and the
// reference data in seed-data.json. Idempotent: rows are matched on their natural key and never
// duplicated. project_status rows need fixed objectIds, so they go through a second, in-process
// ParseServer with allowCustomObjectId (the app's server keeps it off).
const http = require('http');
const path = require('path');
const config = require('./config');
const data = require('./seed-data.json');

const S = { type: 'String' };
const N = { type: 'Number' };
const B = { type: 'Boolean' };
const D = { type: 'Date' };
const F = { type: 'File' };
const A = { type: 'Array' };
const P = (targetClass) => ({ type: 'Pointer', targetClass });
const OWNER = P('_User');

const SCHEMAS = {
  project_status: { status: S, display_order: N },
  designer: { name: S },
  thread_maker: { name: S, thread_type: S },
  thread: { maker: S, fiber: S, name: S, number: S },
  linen_maker: { name: S },
  embellishment_maker: { name: S, sort: N },
  embellishment_type: { name: S },
  embellishment_template: { maker: S, itemNumber: S, name: S, type: S },
  journal: { owner: OWNER, name: S, notes: S, linenNotes: S, designer: P('designer'), status: P('project_status'), start: D, finish: D, thumbnail: F, searchText: A },
  chart: { owner: OWNER, name: S, notes: S, designer: P('designer'), thumbnail: F, searchText: A },
  thread_inventory: { owner: OWNER, name: S, notes: S, count: N, thread: P('thread'), threadString: S, searchText: A },
  thread_custom: { owner: OWNER, name: S, number: S, maker: S, fiber: S, notes: S, count: N },
  shopping_list: { owner: OWNER, name: S, active: B },
  linen: { owner: OWNER, name: S, maker: P('linen_maker'), thread_count: S, cut: S, notes: S, thumbnail: F, searchText: A },
  embellishment: { owner: OWNER, name: S, itemNumber: S, maker: S, type: S, count: N, notes: S, thumbnail: F, searchText: A },
  photos_chart: { photo: F, parentItem: P('chart'), parentJournal: P('journal') },
  photos_linen: { photo: F, parentItem: P('linen') },
  photos_embellishment: { photo: F, parentItem: P('embellishment') },
  _User: {
    displayName: S, wish_list: N, kitted: N, started: N, finished: N, chartCount: N, threadCount: N,
    linenCount: N, embellishmentCount: N, home_image: F, trialExpirationDate: D, expirationDate: D,
  },
};

// Natural key of each reference class: a row with the same values is the same row.
const KEYS = {
  designer: ['name'],
  thread_maker: ['name', 'thread_type'],
  thread: ['maker', 'fiber', 'name'],
  linen_maker: ['name'],
  embellishment_maker: ['name'],
  embellishment_type: ['name'],
  embellishment_template: ['maker', 'itemNumber'],
};

async function rest(serverURL, method, route, body) {
  const response = await fetch(serverURL + route, {
    method,
    headers: {
      'X-Parse-Application-Id': config.appId,
      'X-Parse-Master-Key': config.masterKey,
      'Content-Type': 'application/json',
    },
    body: body === undefined ? undefined : JSON.stringify(body),
  });
  const json = await response.json();
  return { status: response.status, json };
}

async function ensureSchema(className, fields) {
  const url = config.serverURL;
  const current = await rest(url, 'GET', `/schemas/${className}`);
  if (current.status !== 200) {
    const created = await rest(url, 'POST', `/schemas/${className}`, { className, fields });
    if (created.status !== 200) throw new Error(`schema ${className}: ${JSON.stringify(created.json)}`);
    return 'created';
  }
  const missing = {};
  for (const [name, type] of Object.entries(fields)) {
    if (!current.json.fields[name]) missing[name] = type;
  }
  const updated = await rest(url, 'PUT', `/schemas/${className}`, { className, fields: missing });
  if (updated.status !== 200) throw new Error(`schema ${className}: ${JSON.stringify(updated.json)}`);
  return Object.keys(missing).length ? `added ${Object.keys(missing).join(', ')}` : 'ok';
}

function same(existing, row) {
  return Object.keys(row).every((key) => existing[key] === row[key]);
}

async function upsertRows(className, rows) {
  let created = 0;
  for (const row of rows) {
    const where = {};
    KEYS[className].forEach((key) => { where[key] = row[key]; });
    const found = await rest(config.serverURL, 'GET', `/classes/${className}?limit=1&where=${encodeURIComponent(JSON.stringify(where))}`);
    if (found.status !== 200) throw new Error(`${className}: ${JSON.stringify(found.json)}`);
    const existing = found.json.results[0];
    if (existing && same(existing, row)) continue;
    const result = existing
      ? await rest(config.serverURL, 'PUT', `/classes/${className}/${existing.objectId}`, row)
      : await rest(config.serverURL, 'POST', `/classes/${className}`, row);
    if (result.status >= 300) throw new Error(`${className}: ${JSON.stringify(result.json)}`);
    if (!existing) created++;
  }
  return created;
}

// project_status with its fixed objectIds, through a separate ParseServer that allows them.
async function seedProjectStatus() {
  // Parse Server's logger and the files adapter write to ./logs and ./files: keep them in data/.
  process.chdir(path.join(__dirname, 'data'));
  const { ParseServer } = require('parse-server');
  const FSFilesAdapter = require('@parse/fs-files-adapter');
  const seedServer = new ParseServer({
    appId: config.appId,
    masterKey: config.masterKey,
    databaseURI: config.databaseURI,
    serverURL: 'http://127.0.0.1:1/parse',
    filesAdapter: new FSFilesAdapter(),
    allowCustomObjectId: true,
    silent: true,
  });
  await seedServer.start();
  const httpServer = http.createServer(seedServer.app);
  await new Promise((resolve) => httpServer.listen(0, '127.0.0.1', resolve));
  const url = `http://127.0.0.1:${httpServer.address().port}`;
  let created = 0;
  try {
    for (const { objectId, ...fields } of data.project_status) {
      const found = await rest(url, 'GET', `/classes/project_status/${objectId}`);
      if (found.status === 200 && same(found.json, fields)) continue;
      const result = found.status === 200
        ? await rest(url, 'PUT', `/classes/project_status/${objectId}`, fields)
        : await rest(url, 'POST', '/classes/project_status', { objectId, ...fields });
      if (result.status >= 300) throw new Error(`project_status: ${JSON.stringify(result.json)}`);
      if (found.status !== 200) created++;
    }
  } finally {
    httpServer.close();
    await seedServer.handleShutdown();
  }
  return created;
}

async function main() {
  for (const [className, fields] of Object.entries(SCHEMAS)) {
    console.log(`schema ${className}: ${await ensureSchema(className, fields)}`);
  }
  const configResult = await rest(config.serverURL, 'PUT', '/config', { params: { TrialDays: data.TrialDays } });
  if (configResult.status !== 200) throw new Error(`config: ${JSON.stringify(configResult.json)}`);
  console.log(`config TrialDays = ${JSON.stringify(data.TrialDays)}`);
  for (const className of Object.keys(KEYS)) {
    console.log(`${className}: ${await upsertRows(className, data[className])} new of ${data[className].length}`);
  }
  console.log(`project_status: ${await seedProjectStatus()} new of ${data.project_status.length}`);
}

main().then(() => process.exit(0), (error) => {
  console.error(error);
  process.exit(1);
});
