// Stand-in for the CLEP Biology app's Parse backend: Parse Server (npm) on the local PostgreSQL, served on
// the loopback address only, with the app's cloud functions (cloud/main.js). Started by start.sh.
// package.json pins router 2.2.0: parse-server 9.10.0 reads Layer.params, which router 2.3 dropped (batch saves fail).
const fs = require('fs');
const path = require('path');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const port = Number(process.env.PARSE_PORT || 1337);
const serverURL = `http://127.0.0.1:${port}/parse`;
const logsFolder = path.join(__dirname, 'logs');

// Stand-in mail service: password-reset and verification mails go to logs/mail.log.
const emailAdapter = {
  sendMail: async ({ to, subject, text }) =>
    fs.promises.appendFile(path.join(logsFolder, 'mail.log'), `To: ${to}\nSubject: ${subject}\n\n${text}\n\n`),
};

ParseServer.startApp({
  appId: process.env.PARSE_APP_ID || 'clepbiology-local',
  masterKey: process.env.PARSE_MASTER_KEY || 'clepbiology-local-master',
  appName: 'CLEP Biology',
  databaseURI: process.env.DATABASE_URI,
  cloud: path.join(__dirname, 'cloud/main.js'),
  host: '127.0.0.1',
  port,
  mountPath: '/parse',
  serverURL,
  publicServerURL: serverURL,
  allowClientClassCreation: true,
  filesAdapter: new FSFilesAdapter(),
  emailAdapter,
  logsFolder,
}).catch(() => process.exit(1));
