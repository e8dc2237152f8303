// Seeds the stand-in Parse backend with what the app's jobs read and no user creates: the ExamMetadata row
// of the app id, a few tutors, and the question-of-the-day serials of each content version: the app's bundled
// question bank and the versions that the S3 stand-in serves. Run by start.sh once the server answers; running it
// again changes nothing.
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');
const Parse = require('parse/node');
const bank = require('../../src/main/res/raw/export.json');

const appId = process.env.CLEP_APP_ID || 'com.cyriro.clepbiology';
const examGuid = process.env.CLEP_EXAM_GUID || 'clep-biology';
const master = { useMasterKey: true };

const tutors = [
  { tutorId: 1001, name: 'Dana R.', title: 'Biology PhD, CLEP and AP Biology tutor', location: 'Austin, TX', hourlyRate: 55, rating: 5,
    subjects: [{ title: 'CLEP Biology', description: 'All three knowledge areas, with timed practice' }, { title: 'Genetics', description: 'Mendelian and population genetics' }] },
  { tutorId: 1002, name: 'Marcus L.', title: 'High school biology teacher', location: 'Columbus, OH', hourlyRate: 40, rating: 4.5,
    subjects: [{ title: 'Biology', description: 'Cells, energy and heredity' }] },
  { tutorId: 1003, name: 'Priya S.', title: 'Ecology graduate student', location: 'Denver, CO', hourlyRate: 35, rating: 4,
    subjects: [{ title: 'Ecology', description: 'Populations, communities and ecosystems' }, { title: 'Evolution', description: 'Natural selection and speciation' }] },
];

// The S3 stand-in's versions, each export decrypted as platform/Decryptor reads it (see ../s3-content/README.md).
const content = path.join(__dirname, '../s3-content/clepbiology-content/clep-biology');
const platform = fs.readFileSync(path.join(__dirname, '../../src/main/res/values/platform.xml'), 'utf8');
const exportKey = Buffer.from(/name="export_key"[^>]*>([^<]+)</.exec(platform)[1], 'base64');
function served(version) {
  const data = Buffer.from(fs.readFileSync(path.join(content, version, 'export.json'), 'utf8'), 'base64');
  const decipher = crypto.createDecipheriv('aes-128-cbc', exportKey, data.subarray(0, 16));
  return JSON.parse(Buffer.concat([decipher.update(data.subarray(16)), decipher.final()]).toString('utf8'));
}

// Finds the row of `className` whose `key` fields match, or makes it, and sets `fields` on it.
async function upsert(className, key, fields) {
  const query = new Parse.Query(className);
  Object.entries(key).forEach(([name, value]) => query.equalTo(name, value));
  const row = (await query.first(master)) || new Parse.Object(className, key);
  return row.set(fields);
}

async function main() {
  Parse.initialize(process.env.PARSE_APP_ID || 'clepbiology-local', undefined, process.env.PARSE_MASTER_KEY || 'clepbiology-local-master');
  Parse.serverURL = process.env.PARSE_SERVER_URL || 'http://127.0.0.1:1337/parse';
  const rows = [await upsert('ExamMetadata', { appId }, { examGuid, nativeAppName: 'CLEP Biology', hideReferences: false })];
  for (const { tutorId, ...fields } of tutors) {
    const slug = fields.name.toLowerCase().replace(/[^a-z]+/g, '-');
    rows.push(await upsert('Tutor', { tutorId }, { ...fields, appId, imageUrl: '', website: `https://tutors.example/${slug}${tutorId}` }));
  }
  // A version that S3 serves is seeded from its export there (its 1.0.0 is the bundled bank).
  const banks = new Map([[bank.version, bank.items]]);
  const { versions } = JSON.parse(fs.readFileSync(path.join(content, 'manifest.json'), 'utf8'));
  versions.forEach(({ version }) => banks.set(version, served(version).items));
  const keys = [];
  for (const [contentVersion, items] of banks) {
    for (const item of items.filter((item) => item.serial && item.status !== 1)) {
      rows.push(await upsert('QotdQuestion', { examGuid, serial: item.serial, contentVersion }, { knowledgeArea: item.knowledgeArea }));
      keys.push(`${contentVersion} ${item.serial}`);
    }
  }
  await Parse.Object.saveAll(rows, master);
  const stale = (await new Parse.Query('QotdQuestion').equalTo('examGuid', examGuid).limit(10000).find(master))
    .filter((row) => !keys.includes(`${row.get('contentVersion')} ${row.get('serial')}`));
  await Parse.Object.destroyAll(stale, master);
  console.log(`seeded ExamMetadata ${appId} (${examGuid}), ${tutors.length} tutors, ${keys.length} QOTD serials of versions ${[...banks.keys()].join(', ')}`);
}

main().catch((error) => {
  console.error(error);
  process.exit(1);
});
