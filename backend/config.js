// Parse Server settings for the local X-Stitch Plus back end.
// Run from backend/data (start.sh does): the fs files adapter keeps files under ./files there.
const path = require('path');

module.exports = {
  appId: 'xstitchplus',
  clientKey: 'xstitchplus-client',
  masterKey: 'xstitchplus-master-local',
  appName: 'X-Stitch Plus',
  databaseURI: 'postgres://xstitch:xstitch@127.0.0.1:5432/xstitchplus',
  serverURL: 'http://127.0.0.1:1337/parse',
  publicServerURL: 'http://127.0.0.1:1337/parse',
  mountPath: '/parse',
  port: 1337,
  host: '127.0.0.1',
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  filesAdapter: { module: '@parse/fs-files-adapter' },
  emailAdapter: {
    module: path.join(__dirname, '..', 'stubs', 'mail', 'file-mail-adapter.js'),
    options: { folder: path.join(__dirname, 'data', 'mail') },
  },
  // The classes are created by seed.js with the master key.
  allowClientClassCreation: false,
};
