// Stand-in for the app's gone hosted Parse backend: the real parse-server package on
// PostgreSQL/PostGIS, on this machine. Started (and its config seeded) by stubs/backend.
const path = require('path');
process.chdir(__dirname); // parse-server logs to ./logs, the FS files adapter stores uploads in ./files
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const mailAdapter = require('./mail-adapter');

const host = process.env.PARSE_HOST || '127.0.0.1';
const port = Number(process.env.PARSE_PORT || 1337);
const serverURL = `http://${host}:${port}/parse`;

const server = new ParseServer({
  appId: 'hfresistancenetwork', // equals the app manifest's meta-data
  clientKey: 'hfresistancenetwork-client-key',
  masterKey: 'hfresistancenetwork-master-key',
  appName: 'HF Resistance Network',
  serverURL,
  publicServerURL: serverURL,
  databaseURI: process.env.DATABASE_URI || 'postgres://hfrn:hfrn@127.0.0.1:5433/hfrn',
  filesAdapter: new FSFilesAdapter(),
  allowClientClassCreation: true,
  enforcePrivateUsers: false,
  fileUpload: { enableForPublic: true },
  emailAdapter: mailAdapter({ dir: process.env.MAIL_DIR || path.join(__dirname, 'mail') }),
  verifyUserEmails: true, // mails a link on sign-up and on a changed e-mail; opening it sets emailVerified
  passwordPolicy: { resetPasswordSuccessOnInvalidEmail: false },
  cloud: path.join(__dirname, 'cloud', 'main.js'),
});

server.start().then(() => {
  const app = express();
  app.use('/parse', server.app);
  app.use(express.static(path.join(__dirname, 'public')));
  app.listen(port, host, () => console.log(`parse-server listening on ${serverURL}`));
}).catch((e) => { console.error(e); process.exit(1); });
